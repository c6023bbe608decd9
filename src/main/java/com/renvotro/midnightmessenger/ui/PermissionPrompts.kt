package com.renvotro.midnightmessenger.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runtime permission checks and the decision of what a permission ask does next.
 */
object PermissionPrompts {
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Called on the tap: decides the next step, querying the grant state fresh
     * from the system each time.
     */
    fun step(context: Context, kind: PermissionKind, permissions: Array<String>): PermissionStep {
        // With no activity, systemWillAsk is false, so any earlier ask leads to Settings.
        val activity: Activity? = context.permissionActivity()
        val grants = permissions.map { isGranted(context, it) }
        // Only assume "the system would still show its dialog" if there's an
        // activity to ask with and the permission hasn't been permanently
        // denied (shouldShowRequestPermissionRationale is false after "Don't
        // ask again" or before first-ever asks).
        val systemWillAsk = activity != null && permissions
            .filter { !isGranted(context, it) }
            .any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        // askedBefore only checks still-denied permissions. An already granted one recorded as
        // asked doesn't push toward Settings.
        return PermissionPromptPolicy.step(
            granted = PermissionPromptPolicy.granted(kind, grants),
            askedBefore = PermissionPromptStore.askedBefore(context, permissions.filter { !isGranted(context, it) }.toTypedArray()),
            systemWillAsk = systemWillAsk,
        )
    }

    fun openAppSettings(context: Context) {
        // If no Settings screen can be started, the failure is swallowed silently.
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
