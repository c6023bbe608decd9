/*
 * Turns a projected DUST runway in days, together with the preferences, into a RunwayAlert. Every
 * alert uses the same generic public text. The day count appears only in the private in-app text.
 */
package com.renvotro.midnightmessenger.wallet

object RunwayAlertEngine {
    fun evaluate(
        daysRemaining: Int?,
        preferences: RunwayAlertPreferences,
    ): RunwayAlert {
        // If alerts are disabled or the runway is unknown, the result is NONE with empty texts.
        if (!preferences.enabled || daysRemaining == null) return none()
        // The checks run in order, so the tightest threshold that is enabled wins. A threshold
        // that is not enabled falls through, so 5 days with only 30 enabled gives THIRTY_DAYS.
        // Zero or fewer days is DEPLETED whatever alertAtDays holds.
        val level =
            when {
                daysRemaining <= 0 -> RunwayAlertLevel.DEPLETED
                daysRemaining <= 7 && 7 in preferences.alertAtDays -> RunwayAlertLevel.SEVEN_DAYS
                daysRemaining <= 14 && 14 in preferences.alertAtDays -> RunwayAlertLevel.FOURTEEN_DAYS
                daysRemaining <= 30 && 30 in preferences.alertAtDays -> RunwayAlertLevel.THIRTY_DAYS
                else -> RunwayAlertLevel.NONE
            }
        return when (level) {
            RunwayAlertLevel.NONE -> none()
            // THIRTY_DAYS is the only alert whose requiresAction is false.
            RunwayAlertLevel.THIRTY_DAYS -> alert(level, daysRemaining, action = false)
            RunwayAlertLevel.FOURTEEN_DAYS -> alert(level, daysRemaining, action = true)
            RunwayAlertLevel.SEVEN_DAYS -> alert(level, daysRemaining, action = true)
            RunwayAlertLevel.DEPLETED ->
                RunwayAlert(
                    level = level,
                    publicNotificationText = "Privacy capacity needs attention",
                    privateInAppText =
                        "DUST capacity is depleted. Register sufficient NIGHT or wait for " +
                            "regeneration before new Midnight actions.",
                    requiresAction = true,
                )
        }
    }

    private fun alert(
        level: RunwayAlertLevel,
        daysRemaining: Int,
        action: Boolean,
    ) = RunwayAlert(
        level = level,
        publicNotificationText = "Privacy capacity needs attention",
        privateInAppText =
            "Projected DUST runway: $daysRemaining days. Review registered NIGHT " +
                "and expected selective-proof usage.",
        requiresAction = action,
    )

    private fun none() = RunwayAlert(RunwayAlertLevel.NONE, "", "", false)
}
