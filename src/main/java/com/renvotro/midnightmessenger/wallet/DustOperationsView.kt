/*
 * Holds what DustOperationsPolicy.resolve returns. Results that are not LIVE leave the amounts and
 * minutes null and the fraction at 0.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

data class DustOperationsView(
    val availability: DustOperationsAvailability,
    val title: String,
    val detail: String,
    val capacityFraction: Float = 0f,
    val availableDust: BigDecimal? = null,
    val dustCapacity: BigDecimal? = null,
    val dailyRegeneration: BigDecimal? = null,
    val registeredNight: BigDecimal? = null,
    val minutesUntilFull: Long? = null
)
