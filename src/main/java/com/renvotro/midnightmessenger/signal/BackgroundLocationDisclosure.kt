package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.renvotro.midnightmessenger.R

object BackgroundLocationDisclosure {

    fun needed(alwaysOn: Boolean, offered: Boolean, allowed: Boolean): Boolean =
        alwaysOn && offered && !allowed

    /**
     * This is the same rule as needed, but it applies only once the user has continued.
     */
    fun askAfterStart(alwaysOn: Boolean, continued: Boolean, offered: Boolean, allowed: Boolean): Boolean =
        alwaysOn && continued && offered && !allowed

    /** The system's own label for the background location option on Android 11+, falling back to
     *  the bundled string when it is unavailable or blank. */
    fun allowAllTheTimeLabel(context: Context): String =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // backgroundPermissionOptionLabel exists only from Android 11. Any exception becomes
            // null and then falls back to the bundled string.
            runCatching { context.packageManager.backgroundPermissionOptionLabel.toString() }.getOrNull()
        } else {
            null
        }).orEmpty().ifBlank { context.getString(R.string.locbg_allow_all) }

    /** Opens this app's details screen in system settings; a failure to start it is ignored. */
    fun openAppSettings(context: Context) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
