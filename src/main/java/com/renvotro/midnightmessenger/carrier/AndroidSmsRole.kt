/*
 * Reports whether this app holds the default SMS role: through RoleManager on Android 10 and
 * newer, otherwise by comparing the default SMS package with this app's package.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import android.provider.Telephony

object AndroidSmsRole {
    fun isHeld(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requireNotNull(context.getSystemService(RoleManager::class.java)).isRoleHeld(RoleManager.ROLE_SMS)
        } else {
            @Suppress("DEPRECATION")
            Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
        }
}
