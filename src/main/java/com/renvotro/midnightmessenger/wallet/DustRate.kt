package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

/** A DUST regeneration rate, in DUST per hour. */
data class DustRate(
    val perHour: BigDecimal,
    val source: DustRateSource,
    /** Time span the measured rate covers, if any. */
    val measuredOverMillis: Long? = null,
)
