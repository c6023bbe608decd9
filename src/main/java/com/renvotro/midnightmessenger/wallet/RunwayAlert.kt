/*
 * Output of RunwayAlertEngine: level, generic public text, detailed in-app text, and an action
 * flag.
 */
package com.renvotro.midnightmessenger.wallet

data class RunwayAlert(
    val level: RunwayAlertLevel,
    val publicNotificationText: String,
    val privateInAppText: String,
    val requiresAction: Boolean,
)
