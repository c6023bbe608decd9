/*
 * Alert settings. evaluate reads enabled and alertAtDays, which default to 30, 14 and 7.
 */
package com.renvotro.midnightmessenger.wallet

data class RunwayAlertPreferences(
    val enabled: Boolean = true,
    val alertAtDays: Set<Int> = setOf(30, 14, 7),
    val showBalancesOnLockScreen: Boolean = false,
)
