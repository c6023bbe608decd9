/*
 * Shows a dialog that reports whether SMS alert notifications are ready and lets the user opt in
 * or out, grant the notification permission, or open the system notification screens. The integer
 * refresh is the only value handed to rememberSmsAlertReadiness, and every action path increments
 * it after acting, so the readiness shown is requested again after each change. Side-effecting
 * calls go through runAction, which writes a message or null into one shared error state and then
 * bumps refresh.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.SmsNotifications

/**
 * Dialog with controls for local SMS alert notifications.
 */
@Composable
fun SmsNotificationSettings(onClose: () -> Unit) {
    val context = LocalContext.current
    // Only changes to this counter matter, not its value; each increment asks
    // rememberSmsAlertReadiness for a fresh result.
    var refresh by remember { mutableIntStateOf(0) }
    val inspection by rememberSmsAlertReadiness(refresh)
    var error by remember { mutableStateOf<String?>(null) }
    // Messages are resolved here because stringResource is composable and cannot be called inside
    // onClick or launcher callbacks.
    val changeFailed = stringResource(R.string.you_sms_change_failed)
    val permissionRefused = stringResource(R.string.you_sms_permission_refused)
    val settingsFailed = stringResource(R.string.you_sms_settings_path)

    // The result callback finishes the enable flow started by the permission request; enabling
    // happens only after the user grants the permission.
    val systemLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            runAction(changeFailed, { error = it }, { refresh++ }) {
                SmsNotifications.setEnabled(context, true)
            }
        } else {
            // Refusal never calls setEnabled, so the stored opt-in stays as it was; refresh still
            // increments so the shown permission state is read again.
            error = permissionRefused
            refresh++
        }
    }

    AppAlertDialog(
        title = smsNotificationSmsTitleText,
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, content = smsNotificationDoneText) },
        dismissButton = {
            TextButton(onClick = { refresh++ }, enabled = !inspection.loading, content = smsNotificationRefreshText)
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(inspection.title, style = MaterialTheme.typography.titleMedium)
                val readiness = inspection.value
                // Not loading with no value means the inspection finished without a result, so a
                // retry hint replaces the details.
                if (!inspection.loading && readiness == null) {
                    Text(stringResource(R.string.you_sms_refresh_retry))
                }
                if (readiness != null) {
                    Text(readiness.stage.detail)
                    val on = stringResource(
                        if (readiness.optedIn) R.string.you_sms_on else R.string.you_sms_off
                    )
                    val allowed = stringResource(
                        if (readiness.permissionAllowed) R.string.you_sms_allowed else R.string.you_sms_needed
                    )
                    Text(
                        stringResource(R.string.you_sms_status_line, on, allowed),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A null value hides the vibration line entirely rather than reporting on or
                    // off.
                    val vibrates = readiness.channelVibrates
                    if (vibrates != null) {
                        Text(
                            stringResource(
                                if (vibrates) R.string.you_sms_vibration_on
                                else R.string.you_sms_vibration_off
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Appears when either the opt-in or the permission is missing; the label below
                    // asks for notification permission when that is missing, else offers to turn
                    // alerts on.
                    if (!readiness.optedIn || !readiness.permissionAllowed) {
                        MidnightButton(
                            onClick = {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    // On API 33 and above without the grant, enabling is deferred
                                    // to the launcher callback. Below API 33 the check is skipped
                                    // and alerts are enabled directly, e.g. API 31 goes straight
                                    // to setEnabled(true).
                                    systemLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    runAction(changeFailed, { error = it }, { refresh++ }) {
                                        SmsNotifications.setEnabled(context, true)
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                stringResource(
                                    if (readiness.permissionAllowed) R.string.you_sms_turn_on
                                    else R.string.you_allow_notifications
                                )
                            )
                        }
                    }
                    // When opted in but lacking permission, both this button and the enable button
                    // above are shown.
                    if (readiness.optedIn) {
                        OutlinedButton(
                            onClick = {
                                runAction(changeFailed, { error = it }, { refresh++ }) {
                                    SmsNotifications.setEnabled(context, false)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            content = smsNotificationTurnOffText,
                        )
                    }
                }
                TextButton(onClick = {
                    runAction(settingsFailed, { error = it }, { refresh++ }) {
                        // If ensureChannel throws, the intent is never started and the settings
                        // failure message is shown instead.
                        SmsNotifications.ensureChannel(context)
                        val intent = Intent(
                            Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                        ).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .putExtra(
                                Settings.EXTRA_CHANNEL_ID,
                                "carrier_sms_private_v1"
                            )
                        // An exception here, such as no activity handling the intent, is caught by
                        // runAction rather than crashing the dialog.
                        context.startActivity(intent)
                    }
                }, content = smsNotificationSoundAlertsText)
                TextButton(onClick = {
                    runAction(settingsFailed, { error = it }, { refresh++ }) {
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        )
                    }
                }, content = smsNotificationPhoneSettingsText)
                // A single slot holds the latest outcome: each action either overwrites it with
                // its failure message or clears it on success.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                HorizontalDivider()
                Text(stringResource(R.string.you_sms_hidden))
                Text(stringResource(R.string.you_sms_mutes))
                Text(
                    stringResource(R.string.you_sms_not_delivery_test),
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    stringResource(R.string.you_sms_not_e2e),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * Runs [action], clears the error on success or reports [failureMessage] on failure,
 * then calls [onFinished].
 */
private inline fun runAction(
    failureMessage: String,
    onError: (String?) -> Unit,
    onFinished: () -> Unit,
    action: () -> Unit
) {
    // runCatching traps any Throwable from action, so a failure becomes the given message instead
    // of propagating. Success passes null to onError, clearing a message left by an earlier
    // action.
    runCatching(action)
        .onSuccess { onError(null) }
        .onFailure { onError(failureMessage) }
    // Runs after both success and failure, so the caller's refresh happens even when the action
    // threw.
    onFinished()
}
