/*
 * Shows a dialog that reports whether messaging is available, based on a snapshot of the device's
 * SMS setup. MessagingStatusDialog owns the state: it reads the snapshot off the main thread and
 * passes it, with a loading flag, down to MessagingAvailabilityBody. The body turns the snapshot
 * into a service list and shows SMS first, with other services behind a details toggle. Its "check
 * again" callback bumps a counter held by the dialog, which restarts the read.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.carrier.AndroidSmsSetup
import com.renvotro.midnightmessenger.carrier.SmsSetupSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
fun MessagingStatusDialog(
    onSetup: () -> Unit,
    onClose: () -> Unit,
) {
    val appContext = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var snapshot by remember { mutableStateOf<SmsSetupSnapshot?>(null) }
    var checking by remember { mutableStateOf(true) }
    // The counter is used only as an effect key: bumping it from 0 to 1 cancels the running read
    // and launches a new one.
    var refreshTick by remember { mutableIntStateOf(0) }

    // Re-read the SMS setup on every open, every recheck and every resume.
    LaunchedEffect(lifecycle, refreshTick) {
        // The block runs each time the lifecycle reaches RESUMED and is cancelled when it drops
        // below that state, so returning from phone settings triggers a fresh read.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Clearing the old result first means the body never pairs the loading state with a
            // result from an earlier check.
            snapshot = null
            checking = true
            snapshot = withContext(Dispatchers.IO) {
                try {
                    AndroidSmsSetup.read(appContext)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Any other failure becomes a null snapshot, which the body shows as the
                    // "unchecked" message once loading ends.
                    null
                }
            }
            checking = false
            // Keeps the block suspended until the lifecycle leaves RESUMED or the effect key
            // changes.
            awaitCancellation()
        }
    }

    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.you_messaging_status)) },
        text = {
            MessagingAvailabilityBody(
                setup = snapshot,
                loading = checking,
                onSetup = onSetup,
                onRefresh = { refreshTick += 1 },
            )
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.common_done)) }
        },
    )
}

@Composable
internal fun MessagingAvailabilityBody(
    setup: SmsSetupSnapshot?,
    loading: Boolean,
    onSetup: () -> Unit,
    onRefresh: () -> Unit,
) {
    var detailsOpen by remember { mutableStateOf(false) }
    // Recomputed only when the snapshot changes. The line that shows SMS takes first() and labels
    // it SMS, so this call must return at least one entry, even for a null setup.
    val services = remember(setup) { MessagingAvailability.services(setup) }

    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While loading, a progress bar is shown. After loading, a null setup shows the unchecked
        // text, and a loaded setup shows nothing here.
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        else if (setup == null) Text(stringResource(R.string.you_msg_setup_unchecked))

        Text(stringResource(R.string.you_msg_private_not_connected), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.you_msg_private_dev), style = MaterialTheme.typography.bodySmall)

        HorizontalDivider()

        val sms = services.first()
        Text(
            if (loading) stringResource(R.string.you_msg_sms_checking) else "SMS · ${sms.status}",
            style = MaterialTheme.typography.titleSmall,
        )
        Text(stringResource(R.string.you_msg_sms_stay), style = MaterialTheme.typography.bodySmall)

        // Disabled while loading, so setup is never started from a snapshot that is absent or
        // being replaced.
        OutlinedButton(
            onClick = onSetup,
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A null or false canStart falls back to the "set up SMS" label.
            Text(
                stringResource(
                    if (setup?.canStart == true) R.string.you_msg_phone_settings
                    else R.string.you_msg_setup_sms,
                ),
            )
        }

        TextButton(onClick = { detailsOpen = !detailsOpen }) {
            Text(
                stringResource(
                    if (detailsOpen) R.string.you_msg_hide_details
                    else R.string.you_msg_service_details,
                ),
            )
        }

        if (detailsOpen) {
            Text(stringResource(R.string.you_msg_never_switches), style = MaterialTheme.typography.bodySmall)
            // SMS is already shown above and the private section is fixed text, so both names are
            // dropped from the detail list.
            services.filter { it.name != "SMS" && it.name != "Private" }.forEach { service ->
                HorizontalDivider()
                Text("${service.name} · ${service.status}", style = MaterialTheme.typography.titleSmall)
                Text(service.explanation, style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider()
            Text(stringResource(R.string.you_msg_sent_meaning), style = MaterialTheme.typography.bodySmall)
        }

        // Disabled while loading, so repeated taps cannot keep restarting a check that is already
        // running.
        TextButton(onClick = onRefresh, enabled = !loading) {
            Text(stringResource(R.string.you_msg_check_again))
        }
    }
}
