/*
 * Expected daily dust use with a safety buffer percent, defaulting to 25.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

data class PrivacyUsageForecast(
    val expectedDailyDust: BigDecimal,
    val safetyBufferPercent: Int = 25
)
