package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

/**
 * Whether alerts can reach the user, read from the system on each call: notification permission,
 * system notification setting, the app's own alert switch, and battery restriction.
 */
data class AlertReadiness(
    val permission: Boolean,
    val systemEnabled: Boolean,
    val appSwitch: Boolean,
    val batteryRestricted: Boolean,
) {
    // Battery restriction is reported but does not affect readiness.
    val ready: Boolean get() = permission && systemEnabled && appSwitch

    companion object {
        fun read(context: Context): AlertReadiness {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Before API 33 notifications need no runtime permission, so it counts as granted.
            val granted = Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            val power = context.getSystemService(PowerManager::class.java)
            return AlertReadiness(
                permission = granted,
                systemEnabled = manager?.areNotificationsEnabled() == true,
                appSwitch = MidnightSounds.alertsOn(context),
                batteryRestricted = power?.isIgnoringBatteryOptimizations(context.packageName) == false,
            )
        }
    }
}
