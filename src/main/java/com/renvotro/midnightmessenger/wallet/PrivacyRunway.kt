/*
 * Immutable result of the runway calculation: balances, daily dust use, regeneration, capacity,
 * recommended registration and the chosen status.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

data class PrivacyRunway(
    val currentNight: BigDecimal,
    val registeredNight: BigDecimal,
    val currentDust: BigDecimal,
    val maximumDustCapacity: BigDecimal,
    val expectedDailyDust: BigDecimal,
    val expectedDailyRegeneration: BigDecimal,
    val recommendedRegisteredNight: BigDecimal,
    val status: RunwayStatus
)
