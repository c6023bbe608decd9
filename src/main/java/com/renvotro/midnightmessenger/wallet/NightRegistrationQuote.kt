/*
 * Holds one registration offer, which NightRegistrationPolicy accepts only while its totals
 * balance and before expiresAt.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.time.Instant

data class NightRegistrationQuote(
    val quoteId: String,
    val nightToRegister: BigDecimal,
    val currentRegisteredNight: BigDecimal,
    val resultingRegisteredNight: BigDecimal,
    val projectedDustCapacity: BigDecimal,
    val networkFeeLabel: String,
    val safetyBufferPercent: Int,
    val expiresAt: Instant,
)
