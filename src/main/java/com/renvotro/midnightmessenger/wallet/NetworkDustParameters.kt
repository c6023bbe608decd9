/*
 * Pairs a maximum dust amount with a daily regeneration amount, both per night.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

/**
 * Generated equals uses BigDecimal.equals, so 1.0 and 1.00 compare unequal.
 */
data class NetworkDustParameters(
    val maximumDustPerNight: BigDecimal,
    val dailyRegenerationPerNight: BigDecimal,
)
