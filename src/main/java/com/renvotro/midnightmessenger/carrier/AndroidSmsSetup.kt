/*
 * Builds one SmsSetupSnapshot from the phone's current state: whether the SMS role exists and is
 * held, which SMS and phone permissions are granted, and how many SIM lines are active. Lines are
 * read only with READ_PHONE_STATE, and a failing read leaves the line fields null instead of
 * throwing.
 */
package com.renvotro.midnightmessenger.carrier

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/** Reads where SMS setup stands on this phone: the role, each permission and the active lines. */
internal object AndroidSmsSetup {
    fun read(context: Context): SmsSetupSnapshot {
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        // Before Android Q the role is taken as available; from Q on, a missing RoleManager counts
        // as unavailable.
        val roleAvailable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java)?.isRoleAvailable(RoleManager.ROLE_SMS) == true
        } else {
            true
        }
        val phoneAllowed = granted(Manifest.permission.READ_PHONE_STATE)
        // Lines can only be counted with phone permission; without it they stay unknown.
        val lines = if (phoneAllowed) runCatching { ActiveSimLines.read(context) }.getOrNull() else null
        // A negative id means no default SMS line, so defaultLineActive is false whenever lines
        // are known.
        val defaultLine = SubscriptionManager.getDefaultSmsSubscriptionId()
        return SmsSetupSnapshot(
            roleAvailable = roleAvailable,
            defaultApp = roleAvailable && AndroidSmsRole.isHeld(context),
            readAllowed = granted(Manifest.permission.READ_SMS),
            sendAllowed = granted(Manifest.permission.SEND_SMS),
            receiveAllowed = granted(Manifest.permission.RECEIVE_SMS),
            phoneAllowed = phoneAllowed,
            activeLines = lines?.size,
            defaultLineActive = lines?.let { active -> defaultLine >= 0 && active.any { it.subscriptionId == defaultLine } },
        )
    }
}
