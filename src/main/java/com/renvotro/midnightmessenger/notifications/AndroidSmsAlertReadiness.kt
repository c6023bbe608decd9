/*
 * Gathers in one call what decides whether SMS alerts can show: the opt-in flag, the notification
 * permission, the app-wide switch, and the SMS channel's importance, sound and vibration.
 */
package com.renvotro.midnightmessenger.notifications

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AndroidSmsAlertReadiness {

    /**
     * Raw OS facts about the dedicated SMS channel, read now. Channel
     * fields are null while the channel does not exist.
     */
    fun read(context: Context): SmsAlertReadiness {
        // Throws IllegalArgumentException when no NotificationManager is returned.
        val manager = requireNotNull(context.getSystemService(NotificationManager::class.java))
        val sms = manager.getNotificationChannel("carrier_sms_private_v1")
        val optedIn = SmsNotifications.optedIn(context)
        // Before Android 13 there is no runtime notification permission, so it counts as granted.
        val permissionOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return SmsAlertReadiness(
            optedIn,
            permissionOk,
            manager.areNotificationsEnabled(),
            sms?.importance,
            sms?.let { it.sound != null },
            sms?.shouldVibrate(),
        )
    }
}
