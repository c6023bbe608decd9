/*
 * Shows the carrier SMS setup state as a dialog and routes the user to the Android screen or app
 * callback that fixes the current gap. A lifecycle-bound effect reads a SmsSetupSnapshot off the
 * main thread on every resume and whenever refreshKey changes, and the body renders from the
 * snapshot and the reading flag. Three boolean flags can replace the whole dialog with a
 * sub-screen, and two of those bump refreshKey when closed so the state is read again. Settings
 * launches go through openSettings, whose result drives the fallback text flag openFailed.
 */
package com.renvotro.midnightmessenger.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.carrier.AndroidSmsSetup
import com.renvotro.midnightmessenger.carrier.SmsSetupSnapshot
import com.renvotro.midnightmessenger.carrier.SmsSetupStage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/**
 * Carrier messaging setup dialog. It shows the current SMS setup state and
 * opens the matching Android settings screen.
 */
@Composable
fun SmsSetupDialog(
    onRequestAccess: () -> Unit,
    onStartSms: () -> Unit,
    onClose: () -> Unit,
    startLabel: String = "New message",
) {
    // A counter whose value never matters, only its change: incrementing it restarts the read
    // effect below and hands rememberSmsAlertReadiness a new argument. Refresh and closing the
    // notification or build-test screens increment it.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Null has two meanings, still reading or the read failed, and the reading flag tells them
    // apart.
    var snapshot by remember { mutableStateOf<SmsSetupSnapshot?>(null) }
    // Starts true so the first frame shows the progress bar rather than the failure text before
    // the effect has run.
    var reading by remember { mutableStateOf(true) }
    // Stays true after a failed launch until a later openSettings call succeeds and clears it.
    var openFailed by remember { mutableStateOf(false) }
    // Each of this flag and the next three, when true, changes the dialog; picture help,
    // notifications and build test are checked in that order, so the first true one wins.
    var showSmsNotifications by remember { mutableStateOf(false) }
    var advancedVisible by remember { mutableStateOf(false) }
    var showPictureConnection by remember { mutableStateOf(false) }
    var showBuildTest by remember { mutableStateOf(false) }
    // Gets refreshKey too, so the notification line can follow the same refreshes as the setup
    // read.
    val smsNotifications by rememberSmsAlertReadiness(refreshKey)
    val context = LocalContext.current
    // Used as an effect key so a new lifecycle owner restarts the read loop.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Re-read the setup state every time the screen is resumed or refreshed.
    LaunchedEffect(refreshKey, lifecycle) {
        // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it
        // when it falls below, so coming back from Android Settings triggers a fresh read.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            reading = true
            // Clears the old result first so a failed read can never leave stale state on screen.
            snapshot = null
            // The read runs on the IO dispatcher, and runCatching turns any exception into null,
            // which the body shows as the could-not-check message.
            snapshot = withContext(Dispatchers.IO) {
                runCatching {
                    AndroidSmsSetup.read(context.applicationContext)
                }.getOrNull()
            }
            reading = false
            // Holds the block open until the lifecycle leaves RESUMED, so each read happens once
            // per resume.
            awaitCancellation()
        }
    }

    // The early return swaps the dialog for the sub-screen; the effect above was already composed,
    // so it keeps running meanwhile.
    if (showPictureConnection) {
        PictureConnectionHelp(
            onClose = { showPictureConnection = false },
        )
        return
    }

    if (showSmsNotifications) {
        // Closing this screen bumps refreshKey because notification settings may have changed;
        // picture help closes without a re-read.
        SmsNotificationSettings(onClose = {
            showSmsNotifications = false
            refreshKey++
        })
        return
    }

    if (showBuildTest) {
        BuildTestCenter(onClose = {
            showBuildTest = false
            refreshKey++
        })
        return
    }

    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text("Close") }
        },
        dismissButton = {
            TextButton(
                onClick = { refreshKey++ },
                enabled = !reading,
            ) { Text("Refresh") }
        },
        title = { Text("Messaging setup") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Carrier SMS · Not end-to-end encrypted",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Three display states: reading shows a progress bar, a finished read with no
                // snapshot shows failure text, and otherwise the snapshot is rendered.
                if (reading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else if (snapshot == null) {
                    Text("Setup could not be checked. Refresh to try again.")
                } else {
                    // A local copy is needed because a delegated var cannot be smart-cast; this
                    // branch is reached only with a non-null snapshot.
                    val current = snapshot!!
                    Text(current.stage.title, style = MaterialTheme.typography.titleMedium)
                    // Equivalent to !canStart || advancedVisible: once setup can start, the detail
                    // and step list hide unless the advanced view is open. Example: canStart true
                    // and advancedVisible false hides them.
                    if (!(current.canStart && !advancedVisible)) {
                        Text(current.stage.detail)
                    }

                    if (!(current.canStart && !advancedVisible)) {
                        MessagingSetupStep("1 · Default SMS app", current.defaultApp)
                        MessagingSetupStep(
                            "2 · SMS and phone permissions",
                            current.smsAllowed && current.phoneAllowed,
                        )
                        // activeLines is nullable: null stays null and shows Check, 0 gives false
                        // and Needed, 2 gives true and Ready.
                        MessagingSetupStep(
                            "3 · Active SIM / eSIM",
                            current.activeLines?.let { it > 0 },
                        )
                    }

                    // All three access stages share the onRequestAccess callback; only the label
                    // differs, naming the default-app role when that is missing and permissions
                    // otherwise.
                    if (current.stage in setOf(
                            SmsSetupStage.DEFAULT_APP,
                            SmsSetupStage.SMS_PERMISSION,
                            SmsSetupStage.LINE_PERMISSION,
                        )
                    ) {
                        MidnightButton(
                            onClick = onRequestAccess,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                if (!current.defaultApp) {
                                    "Make CarrierMSG the SMS app"
                                } else {
                                    "Allow SMS and phone access"
                                },
                            )
                        }
                    }

                    // Both line stages send the user to wireless settings, since the app itself
                    // cannot activate a SIM.
                    if (current.stage in setOf(
                            SmsSetupStage.NO_LINE,
                            SmsSetupStage.UNKNOWN_LINE,
                        )
                    ) {
                        MidnightButton(
                            onClick = {
                                openSettings(
                                    context = context,
                                    intent = Intent(Settings.ACTION_WIRELESS_SETTINGS),
                                    onFailed = { openFailed = it },
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Open SIM and network settings") }
                    }

                    // Keyed on canStart rather than stage, so the start button can appear
                    // alongside a stage button.
                    if (current.canStart) {
                        MidnightButton(
                            onClick = onStartSms,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(startLabel) }
                    }
                }

                HorizontalDivider()
                // Shown whatever the setup read returned, because it comes from a separate
                // readiness value.
                Text(
                    smsNotifications.title,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = { showSmsNotifications = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Notification settings") }

                // Besides the block below, this toggle also re-shows the detail and steps hidden
                // by the canStart checks above.
                TextButton(onClick = { advancedVisible = !advancedVisible }) {
                    Text(if (advancedVisible) "Hide help & advanced settings" else "Help & advanced settings")
                }
                if (advancedVisible) {
                    // The package URI aims the details screen at this app's own entry.
                    TextButton(
                        onClick = {
                            openSettings(
                                context = context,
                                intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                                onFailed = { openFailed = it },
                            )
                        },
                    ) { Text("App permissions…") }
                    TextButton(
                        onClick = {
                            openSettings(
                                context = context,
                                intent = Intent(Settings.ACTION_WIRELESS_SETTINGS),
                                onFailed = { openFailed = it },
                            )
                        },
                    ) { Text("SIM and network settings…") }
                    TextButton(onClick = { showBuildTest = true }) {
                        Text("Build-safety test center")
                    }
                    Text(
                        "MMS uses the same SMS role and your selected line. Add a picture or short audio in a one-person chat; the send review checks its type and carrier size limit.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                TextButton(onClick = { showPictureConnection = true }) {
                    Text("Outgoing media connection test")
                }
                // Manual directions shown when any settings launch failed, until a later launch
                // succeeds.
                if (openFailed) {
                    Text(
                        "Open Android Settings → Apps → CarrierMSG, or Network & internet → SIMs.",
                    )
                }

                // The remaining advanced texts are plain guidance with no state of their own.
                if (advancedVisible) {
                    Text(
                        "For a live test, choose another phone you can check, type a short message and tap Send. Have that phone reply; then try another reply while CarrierMSG is in the background.",
                    )
                    Text(
                        "Sent is not the same as Delivered. Delivery stays unconfirmed unless the carrier reports it. Notification settings and per-chat mutes are separate.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (advancedVisible) {
                    Text(
                        "SMS and MMS are not end-to-end encrypted. Nothing is sent automatically; carrier charges may apply.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (advancedVisible) Text(
                    "Available after setup: SMS and one-person outgoing picture, audio or video MMS. Android handles incoming MMS; Wi-Fi picture support depends on your carrier and phone. Group Text, RCS and Delivery are not connected.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/**
 * Renders one labelled checklist row, with the label taking the spare width and the status mapped
 * from a tri-state: true gives Ready, false gives Needed, and null, meaning the state could not be
 * determined, gives Check.
 */
@Composable
private fun MessagingSetupStep(label: String, configured: Boolean?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            when (configured) {
                true -> "Ready"
                false -> "Needed"
                null -> "Check"
            },
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Launches a settings screen and always reports the outcome: false on success, so an earlier
 * failure message is cleared, and true when no activity handles the intent or the launch is
 * refused with SecurityException. Any other exception still propagates to the caller.
 */
private fun openSettings(context: Context, intent: Intent, onFailed: (Boolean) -> Unit) {
    try {
        context.startActivity(intent)
        onFailed(false)
    } catch (_: ActivityNotFoundException) {
        onFailed(true)
    } catch (_: SecurityException) {
        onFailed(true)
    }
}
