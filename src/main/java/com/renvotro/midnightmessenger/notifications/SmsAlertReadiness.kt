package com.renvotro.midnightmessenger.notifications

import android.app.NotificationManager

/** The conditions for a sound-bearing SMS notification. */
data class SmsAlertReadiness(
    val optedIn: Boolean,
    val permissionAllowed: Boolean,
    val appAllowed: Boolean,
    val channelImportance: Int?,
    val channelHasSound: Boolean?,
    /**
     * Whether the channel asks for vibration.
     */
    val channelVibrates: Boolean?,
) {
    /**
     * Whether the system lets the notification appear: permission granted, app allowed, and a channel
     * not known to be blocked. Unknown importance counts as allowed.
     */
    val systemAllowed: Boolean
        get() = permissionAllowed && appAllowed && channelImportance != 0

    /**
     * The first unmet condition wins, so opting out hides any permission or channel problem
     * beneath it.
     */
    val stage: SmsAlertStage
        get() =
            when {
                !optedIn -> SmsAlertStage.OFF
                !permissionAllowed -> SmsAlertStage.PERMISSION
                !appAllowed -> SmsAlertStage.APP_BLOCKED
                channelImportance == 0 -> SmsAlertStage.CHANNEL_BLOCKED
                // A null or negative importance is reported as pending, even though systemAllowed
                // counts it as allowed.
                channelImportance == null || channelImportance < 0 -> SmsAlertStage.CHANNEL_PENDING
                // Importance below the default counts as quiet even when the channel has sound. An
                // unknown sound is only checked after this.
                channelImportance < NotificationManager.IMPORTANCE_DEFAULT ||
                    channelHasSound == false -> SmsAlertStage.QUIET
                channelHasSound == null -> SmsAlertStage.UNKNOWN_SOUND
                else -> SmsAlertStage.CONFIGURED
            }
}
