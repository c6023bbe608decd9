/*
 * Decides when to show the background location disclosure and renders it, along with a status row
 * for the background permission. The two predicates are pure boolean checks that callers fill from
 * their own state. The dialog's last line quotes the system's label for the background option, so
 * the text matches what the permission screen shows next. The status row reads LiveLocationEngine
 * on each composition and links to the app's settings page.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.renvotro.midnightmessenger.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType

object BackgroundLocationDisclosure {

    /**
     * True only when all three hold. For example, alwaysOn true, offered true and allowed false
     * gives true, and if allowed is true the result is false.
     */
    fun needed(alwaysOn: Boolean, offered: Boolean, allowed: Boolean): Boolean =
        alwaysOn && offered && !allowed

    /**
     * This is the same test as needed, but it also requires continued, so a user who has not
     * continued is never asked.
     */
    fun askAfterStart(alwaysOn: Boolean, continued: Boolean, offered: Boolean, allowed: Boolean): Boolean =
        alwaysOn && continued && offered && !allowed

    /** The system's own label for the background location option on Android 11+, falling back to
     *  the bundled string when it is unavailable or blank. */
    fun allowAllTheTimeLabel(context: Context): String =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // backgroundPermissionOptionLabel exists only from API 30 on. Any exception here
            // becomes null, which leads to the bundled string.
            runCatching { context.packageManager.backgroundPermissionOptionLabel.toString() }.getOrNull()
        } else {
            // Below Android 11 the bundled string is always used.
            null
        }).orEmpty().ifBlank { context.getString(R.string.locbg_allow_all) }

    /** Opens this app's details screen in system settings; a failure to start it is ignored. */
    fun openAppSettings(context: Context) {
        // runCatching swallows a failure to launch, such as no activity handling the intent, so
        // callers never see an exception.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

/**
 * Disclosure shown before asking for background ("Allow all the time") location:
 * a short explanation, a bullet list of points, and a note on the system prompt
 * that follows.
 */

@Composable
fun BackgroundLocationDisclosureDialog(
    onContinue: () -> Unit,
    onNotNow: () -> Unit,
) {
    val ctx = LocalContext.current
    // A back press or an outside tap calls onNotNow, the same as the dismiss button.
    AppAlertDialog(
        onDismissRequest = onNotNow,
        confirmButton = { TextButton(onClick = onContinue) { Text("Continue") } },
        dismissButton = { TextButton(onClick = onNotNow) { Text("Not now") } },
        title = { Text("Send live location out of the app?") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    stringResource(R.string.locbg_body),
                    fontWeight = FontWeight.Medium,
                )
                // Each of the four string resources is drawn as its own bullet line in body-medium
                // size.
                listOf(
                    R.string.locbg_often,
                    R.string.locbg_e2ee,
                    R.string.locbg_ads,
                    R.string.locbg_stop,
                ).forEach { line -> Text("• ${stringResource(line)}", fontSize = AppType.bodyMedium) }
                // locbg_next is formatted with the system's or the bundled option label, so the
                // wording matches the prompt that follows.
                Text(
                    stringResource(
                        R.string.locbg_next,
                        BackgroundLocationDisclosure.allowAllTheTimeLabel(ctx),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.bodySmall,
                )
            }
        },
    )
}

/**
 * Status row telling whether background location is allowed, with a shortcut to
 * the app settings on Android 10 and later.
 */
@Composable
fun BackgroundLocationStatusRow() {
    val ctx = LocalContext.current
    if (!LiveLocationEngine.backgroundOffered(ctx)) return // not offered: nothing shown
    val allowed = LiveLocationEngine.hasBackgroundPermission(ctx)
    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
    ) {
        // The text and its colour both follow allowed, and the error colour marks a missing
        // permission.
        Text(
            text =
                stringResource(
                    if (allowed) {
                        R.string.locbg_allowed
                    } else {
                        R.string.locbg_not_allowed
                    },
                ),
            color =
                if (allowed) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
            fontSize = AppType.bodySmall,
        )
        // The settings shortcut is shown only on Android 10 and later. On older versions the row
        // shows just the status text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextButton(onClick = { BackgroundLocationDisclosure.openAppSettings(ctx) }) {
                Text("Live location while app is closed")
            }
        }
    }
}
