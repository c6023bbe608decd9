/*
 * Shows a dialog that explains RCS status and, on request, what this phone reports about it.
 * Device status is read in a coroutine when the dialog first composes and again for each retry,
 * even if the details section is never opened. Four remembered state values drive the view:
 * `status`, `retry`, `checking` and `showDetails`. `RcsDetail` turns each tri-state value from the
 * status into one labelled line.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.carrier.AndroidRcsDeviceStatus
import com.renvotro.midnightmessenger.carrier.RcsDeviceStatus

@Composable
fun RcsStatusDialog(onClose: () -> Unit) {
    val context: Context = LocalContext.current
    // Stays null until the first read completes, so the details block shows nothing from it before
    // then.
    var status by remember { mutableStateOf<RcsDeviceStatus?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // Starts true so the first frame shows the checking message instead of an empty details block.
    var checking by remember { mutableStateOf(true) }
    var showDetails by remember { mutableStateOf(false) }
    // Re-reads the device status whenever the user asks for another check
    LaunchedEffect(context, retry) {
        // Set again on every rerun so that each retry disables the button and shows the checking
        // message until the new read returns.
        checking = true
        status = AndroidRcsDeviceStatus.read(context)
        checking = false
    }
    AppAlertDialog(onDismissRequest = onClose,
        confirmButton = { MidnightButton(onClose) { Text("Close") } },
        title = { Text("RCS", style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(
                Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This heading is fixed text and does not depend on the value in `status`.
                Text("Not connected", color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium)
                Text("RCS connects to compatible phone messaging apps. It needs an authorized " +
                    "service; choosing CarrierMSG as your default SMS app does not activate it.")
                Text("Messaging between CarrierMSG users can work over the internet without RCS " +
                    "or MMS. That encrypted service is still being built.")
                Text("SMS and MMS remain separate carrier services. A picture sent by RCS in " +
                    "another app does not test MMS here.",
                    style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { showDetails = !showDetails },
                    contentPadding = PaddingValues(0.dp)) {
                    Text(if (showDetails) "Hide device details" else "Device details")
                }
                if (showDetails) {
                    // While checking, only the progress message shows. Once checking ends, a null
                    // `status` shows no rows, and only the note and button below remain.
                    if (checking) Text("Checking this phone…") else status?.let { s ->
                        RcsDetail("Default SMS app", s.defaultSmsApp, "CarrierMSG", "Another app")
                        RcsDetail("Single-registration feature", s.singleRegistrationAdvertised,
                            "Advertised", "Not advertised")
                        RcsDetail("App's single-registration permission",
                            s.singleRegistrationPermissionGranted, "Granted", "Not granted")
                    }
                    Text("These checks do not confirm carrier provisioning, RCS delivery or encryption. " +
                        "A missing feature does not rule out RCS in another app.",
                        style = MaterialTheme.typography.bodySmall)
                    // Incrementing `retry` changes a key of the `LaunchedEffect`, so Compose
                    // cancels the old effect and starts a new read; for example, going from 0 to 1
                    // starts the second read. Disabling the button while checking keeps clicks
                    // from restarting a read that is still in progress.
                    TextButton(onClick = { retry += 1 }, enabled = !checking) { Text("Check again") }
                }
                HorizontalDivider()
                Text("Privacy plan", style = MaterialTheme.typography.titleSmall)
                Text("Show the actual protection for each conversation. Never switch an RCS message " +
                    "to SMS or MMS without your confirmation.",
                    style = MaterialTheme.typography.bodySmall)
                Text("No messages are sent by this check.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        })
}

/**
 * Displays one status line, with the label above the value.
 */
@Composable
private fun RcsDetail(label: String, value: Boolean?, yes: String, no: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // A null value means the status could not be determined, so it gets its own text instead
        // of being treated as false. For example, `null` with yes="Granted" shows "Could not
        // check".
        Text(when (value) { true -> yes; false -> no; null -> "Could not check" },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }
}
