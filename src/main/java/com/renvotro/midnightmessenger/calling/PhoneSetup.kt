/*
 * Checks and requests the default dialer role, and places carrier calls through Telecom once the
 * role is held. held compares the default dialer package with this app. request returns the role
 * request intent on API 29 and up, or the older change-default-dialer intent below that. canPlace
 * combines the role with the CALL_PHONE grant, and place checks it before handing the number's URI
 * to placeCall.
 */
package com.renvotro.midnightmessenger.calling

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telecom.TelecomManager

object PhoneSetup {
    fun held(context: Context): Boolean = runCatching {
        context.getSystemService(TelecomManager::class.java)!!.defaultDialerPackage == context.packageName
    }.getOrDefault(false)

    fun request(context: Context): Intent? = runCatching {
        if (Build.VERSION.SDK_INT >= 29) {
            val manager = context.getSystemService(RoleManager::class.java)!!
            // If the role is unavailable there is nothing to request, so null is returned.
            if (manager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                manager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
            } else {
                null
            }
        } else {
            Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.packageName)
        }
    }.getOrNull()

    fun notifications(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        return manager.areNotificationsEnabled() &&
            manager.getNotificationChannel("phone_calls")?.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun canPlace(context: Context): Boolean =
        held(context) &&
            context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    fun place(context: Context, input: String): Boolean {
        val uri = AndroidCarrierDialer.intent(input)?.data ?: return false
        if (!canPlace(context) ||
            context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return try {
            context.getSystemService(TelecomManager::class.java)!!.placeCall(uri, Bundle())
            true
        } catch (e: RuntimeException) {
            false
        }
    }
}
