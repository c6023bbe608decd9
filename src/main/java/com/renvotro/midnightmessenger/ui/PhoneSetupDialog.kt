/*
 * Shows a dialog that walks the user through phone-call setup: runtime permissions, notifications,
 * full-screen intent access and the request built by PhoneSetup.request. Three pieces of
 * remembered state drive it: the latest status message, held (from PhoneSetup.held), and a refresh
 * counter that is bumped on every resume. The confirm button works in stages. While CALL_PHONE or
 * notifications are missing it asks for permissions. Once both are in place it launches the
 * request when not held, and closes the dialog when held. The other buttons open system settings
 * pages and silently ignore any launch failure.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.PhoneSetup

/**
 * One native Android setup surface for the PSTN pilot. Every change still
 * happens through the platform's phone-app picker, notification runtime
 * permissions, notification settings, or special app access.
 */
@Composable
fun PhoneSetupDialog(
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    var message by remember { mutableStateOf<String?>(null) }
    // Seeded once at first composition, then re-read on each resume and after the request activity
    // returns, so changes made outside the app show up.
    var held by remember { mutableStateOf(PhoneSetup.held(context)) }
    // The counter's value carries no meaning; each increment invalidates the remember keyed on it
    // below, which forces PhoneSetup.notifications to be queried again.
    var refresh by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Keyed on the lifecycle, so a new owner gets a fresh observer; onDispose removes it, so it
    // stops updating state once the dialog leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Coming back from any settings page or picker raises ON_RESUME, so both held and
                // notification readiness are recomputed here.
                held = PhoneSetup.held(context)
                refresh++
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Cached per refresh value, so it is evaluated on first composition and after each resume, not
    // on every recomposition.
    val notificationsReady = remember(refresh) { PhoneSetup.notifications(context) }
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The result code is ignored; the outcome is judged by re-reading held, which also sets
        // the message.
        held = PhoneSetup.held(context)
        message = context.getString(
            if (held) R.string.call_setup_is_phone_app else R.string.call_setup_unchanged,
        )
    }
    // The grant map is never inspected; the message only reports that a review happened, and
    // actual grants are re-checked on the next confirm tap.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        message = context.getString(R.string.call_setup_permissions_reviewed)
    }

    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.call_setup_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    stringResource(R.string.call_setup_pilot),
                )
                Text(
                    stringResource(R.string.call_setup_android_asks),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each step overwrites message, so only the latest outcome is shown.
                message?.let { Text(it) }
                if (!notificationsReady) {
                    TextButton(
                        onClick = {
                            runCatching {
                                // runCatching swallows any exception from startActivity, such as
                                // no activity handling the action, so the tap then does nothing
                                // visible.
                                context.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                                        Settings.EXTRA_APP_PACKAGE,
                                        context.packageName,
                                    ),
                                )
                            }
                        },
                        content = { Text(stringResource(R.string.call_setup_notifications)) },
                    )
                }
                if (held) {
                    TextButton(
                        onClick = {
                            runCatching {
                                context.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
                            }
                        },
                        content = { Text(stringResource(R.string.call_setup_default_settings)) },
                    )
                }
                // canUseFullScreenIntent exists only from API 34, so on older versions this button
                // never appears; unlike notificationsReady, this check runs on every
                // recomposition.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    !context.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()
                ) {
                    TextButton(
                        onClick = {
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            }
                        },
                        content = { Text(stringResource(R.string.call_setup_fullscreen)) },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (
                        context.checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                            PackageManager.PERMISSION_GRANTED &&
                        PhoneSetup.notifications(context)
                    ) {
                        // Reached only with CALL_PHONE granted and notifications ready: when not
                        // held, the request is launched; when held, the dialog just closes.
                        if (!held) {
                            val intent = PhoneSetup.request(context)
                            // A null intent means no request can be made, so it is reported as
                            // unavailable and nothing is launched.
                            if (intent == null) {
                                message = context.getString(R.string.call_setup_unavailable)
                            } else {
                                // A launch failure is caught and turned into a message, so the
                                // dialog stays open.
                                runCatching { roleLauncher.launch(intent) }
                                    .onFailure {
                                        message = context.getString(R.string.call_setup_open_failed)
                                    }
                            }
                        } else {
                            onClose()
                        }
                    } else {
                        // READ_PHONE_STATE is requested every time but is not part of the gate
                        // above, so a denial of it alone does not send the user back here.
                        permissionLauncher.launch(
                            buildList {
                                add(Manifest.permission.CALL_PHONE)
                                add(Manifest.permission.READ_PHONE_STATE)
                                // POST_NOTIFICATIONS is a runtime permission only from API 33;
                                // earlier versions leave it out of the request.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    add(Manifest.permission.POST_NOTIFICATIONS)
                                }
                            }.toTypedArray(),
                        )
                        // Checked right after launch returns, before the user answers the
                        // permission prompt, so it reflects the state from before this request.
                        if (!PhoneSetup.notifications(context)) {
                            message = context.getString(R.string.call_setup_enable_notifications)
                        }
                    }
                },
            ) {
                Text(
                    stringResource(
                        if (held && PhoneSetup.canPlace(context)) {
                            R.string.action_done
                        } else {
                            R.string.call_setup_use
                        },
                    ),
                )
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = { Text(stringResource(R.string.action_not_now)) }) },
    )
}
