/*
 * Compose UI for platform MMS. It has a review dialog that enables sending only after the carrier
 * size limit is read, a one-line activity bar, outgoing result receipts, incoming download and
 * save controls, and a connection help dialog. The activity bar, receipts and incoming views take
 * DisplayMmsTransaction lists and split them by the direction strings PLATFORM_INCOMING and
 * PLATFORM_OUTGOING, leaving wording and timing rules to MmsRecoveryPolicy.
 * rememberPlatformMmsClock supplies the now used for age-based labels, ticking only while the
 * lifecycle is started and something is waiting. Dialogs nest: the activity bar's details embed
 * the incoming and outgoing views, and both of those can open connection help, each hiding its own
 * dialog first.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Intent
import android.provider.Settings
import android.telephony.SmsManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.carrier.MmsDraft
import com.renvotro.midnightmessenger.carrier.MmsRecoveryPolicy
import com.renvotro.midnightmessenger.carrier.MmsSendResult
import com.renvotro.midnightmessenger.data.DisplayMmsAttachment
import com.renvotro.midnightmessenger.data.DisplayMmsTransaction
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns wall-clock millis that recompose the caller once per second while active is true and the
 * lifecycle is at least STARTED; otherwise the value is refreshed only when the lifecycle returns
 * to STARTED or active changes.
 */
@Composable
internal fun rememberPlatformMmsClock(active: Boolean): Long {
    val clock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on active, so flipping it cancels the old loop and starts a fresh one;
    // repeatOnLifecycle cancels the block when the screen stops and reruns it, including the
    // immediate refresh, on each return to STARTED.
    LaunchedEffect(active, lifecycleOwner.lifecycle) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Keeps the time fresh while something still waits on it.
            clock.longValue = System.currentTimeMillis()
            // active is the value captured when the effect started; it stays fixed for this loop
            // because a change restarts the effect instead.
            while (active) {
                delay(1_000)
                clock.longValue = System.currentTimeMillis()
            }
        }
    }
    // Reading longValue here subscribes the calling composable, which is what makes each tick
    // recompose it.
    return clock.longValue
}

/**
 * Confirmation dialog for one MMS draft; Send is enabled only when the caller marks the draft
 * current, a carrier size limit was read, and no read is in progress.
 */
@Composable
internal fun PlatformMmsReview(
    draft: MmsDraft,
    line: String,
    media: List<DisplayMmsAttachment>,
    current: Boolean,
    onSend: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var showDetails by remember { mutableStateOf(false) }
    // These four states are keyed on draft and media, so a different draft or attachment list
    // resets them to not ready and checking until the effect below reads the limit again;
    // showDetails is not keyed and survives such changes.
    var ready by remember(draft, media) { mutableStateOf(false) }
    var checking by remember(draft, media) { mutableStateOf(true) }
    var problem by remember(draft, media) { mutableStateOf<String?>(null) }
    var maximum by remember(draft, media) { mutableStateOf<Int?>(null) }
    // Runs each time the host reaches RESUMED, so coming back from another app rereads the carrier
    // config instead of keeping an earlier value.
    LaunchedEffect(draft, media, lifecycleOwner.lifecycle) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Reads the carrier's MMS size limit while the review is on screen.
            checking = true
            // Any exception, including a missing SmsManager hitting the non-null assertion, is
            // caught and becomes null, which leaves ready false and Send disabled.
            val limit = runCatching {
                context.getSystemService(SmsManager::class.java)!!
                    .carrierConfigValues
                    .getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE)
            }.getOrNull()
            maximum = limit
            problem = null
            // Any readable limit, even 0, counts as ready; only failure to read blocks sending.
            ready = limit != null
            checking = false
        }
    }
    // Tapping outside and Cancel both call onClose; only the enabled Send button calls onSend.
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text("Send picture messages?") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // single() requires exactly one recipient; an empty or multi-recipient draft
                // throws here.
                Text("To: ${draft.recipients.single()}")
                Text("MMS · Not end-to-end encrypted", style = MaterialTheme.typography.bodySmall)
                if (showDetails) {
                    Text("Using $line")
                }
                media.forEach { Text(it.name, style = MaterialTheme.typography.bodyMedium) }
                if (!draft.text.isNullOrBlank()) {
                    // The isNullOrBlank check above guarantees text is non-null here.
                    Text(draft.text!!)
                }
                if (checking) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                TextButton(onClick = { showDetails = !showDetails }) {
                    Text(if (showDetails) "Hide sending details" else "Sending details")
                }
                if (showDetails) {
                    // Integer division truncates: a limit of 307200 bytes shows 300 KiB, and 1000
                    // bytes shows 0 KiB.
                    maximum?.let { size ->
                        Text(
                            "Carrier limit: ${size / 1024} KiB including the MMS envelope.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Shown whenever problem is non-null; the effect above resets it to null on every
                // read.
                problem?.let { message ->
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (showDetails) {
                    Text(
                        "Attachments use MMS automatically. Your carrier can access this content; it is not end-to-end encrypted. Carrier charges may apply.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Your draft is kept. Nothing retries automatically. Sent does not confirm recipient delivery.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Android handles the carrier MMS connection. Wi-Fi calling support for pictures depends on your carrier and phone. Group sending is not connected yet. Your text and attachments stay here until you remove them; check the result before sending again.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // current comes from the caller; when false, Send stays disabled even if the limit
                // check passed.
                if (!current) {
                    Text(
                        "The draft or selected line changed. Close and review again.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onSend,
                enabled = current && ready && !checking,
            ) { Text("Send as MMS") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

/**
 * One-line summary of MMS activity with a Details button that opens a dialog holding the full
 * incoming and outgoing views.
 */
@Composable
internal fun PictureActivityBar(
    transactions: List<DisplayMmsTransaction>,
    now: Long,
    onDownload: suspend (String) -> Unit,
) {
    var showHelp by remember { mutableStateOf(false) }
    // flagged counts incoming transactions not yet RECEIVED; selected is the first outgoing entry
    // in list order, so the caller's ordering decides which attempt is summarized.
    val flagged = transactions.count { it.direction == "PLATFORM_INCOMING" && it.state != "RECEIVED" }
    val selected = transactions.firstOrNull { it.direction == "PLATFORM_OUTGOING" }
    // The row is hidden when nothing incoming is outstanding and no outgoing attempt exists, but a
    // dialog already opened through showHelp stays visible.
    if (flagged > 0 || selected != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no outgoing attempt the state is null and the created time falls back to now,
            // so the two times passed are equal.
            Text(
                MmsRecoveryPolicy.activityLabel(
                    transactions.filter { it.direction == "PLATFORM_INCOMING" }.map { it.state },
                    selected?.state,
                    selected?.createdAtMillis ?: now,
                    now,
                ),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(onClick = { showHelp = true }) { Text("Details") }
        }
    }
    if (showHelp) {
        AppAlertDialog(
            onDismissRequest = { showHelp = false },
            title = { Text("Picture messages") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Both children receive the same transactions; IncomingMmsStatus runs its own
                    // clock while PlatformMmsReceipts uses the now given here.
                    IncomingMmsStatus(transactions, onDownload)
                    PlatformMmsReceipts(transactions, now)
                    Text(
                        "Sent means your phone accepted the send. Recipient delivery is not confirmed. Nothing is retried automatically.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text("Close") } },
        )
    }
}

/**
 * Shows the latest outgoing attempt as a button that opens a history of up to 20 attempts, with a
 * path on to connection help.
 */
@Composable
internal fun PlatformMmsReceipts(
    transactions: List<DisplayMmsTransaction>,
    now: Long,
) {
    var showHelp by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    // history keeps the caller's order, and its first entry is the one summarized.
    val history = transactions.filter { it.direction == "PLATFORM_OUTGOING" }
    val selected = history.firstOrNull()
    if (selected != null) {
        TextButton(
            onClick = { showHistory = true },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) {
            Text(outgoingMmsLabel(selected, now), style = MaterialTheme.typography.bodySmall)
            // && binds tighter than ||, so the age check applies only to SENDING: an attempt
            // created at 10_000 and viewed at 100_000 has waited 90_000 ms and shows the icon; any
            // FAILED-prefixed state or SEND_UNCONFIRMED shows it regardless of age.
            if (selected.state == "SENDING" && now - selected.createdAtMillis >= 90_000 ||
                selected.state.startsWith("FAILED") ||
                selected.state == "SEND_UNCONFIRMED"
            ) {
                Spacer(Modifier.width(6.dp))
                Icon(
                    Icons.Default.Info,
                    contentDescription = "Picture connection help",
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // Failure states get an extra explanation line from MmsSendResult below the button.
        if (selected.state.startsWith("FAILED")) {
            Text(MmsSendResult.message(selected.state), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
    // The Connection help button closes this dialog before opening PictureConnectionHelp, so the
    // two never stack.
    if (showHistory) {
        AppAlertDialog(
            onDismissRequest = { showHistory = false },
            title = { Text("Picture results") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        "Latest 20 attempts. Waiting means Android has not returned a result. Sent does not confirm recipient delivery.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Only the first 20 entries are listed, matching the note above; later entries
                    // are not shown.
                    history.take(20).forEach { item ->
                        Column {
                            Text(outgoingMmsLabel(item, now))
                            Text(
                                "${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(item.createdAtMillis))} · ${item.attachmentCount} attachments",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showHistory = false }) { Text("Close") } },
            dismissButton = {
                TextButton(onClick = {
                    showHistory = false
                    showHelp = true
                }) { Text("Connection help") }
            },
        )
    }
    if (showHelp) {
        PictureConnectionHelp { showHelp = false }
    }
}

/**
 * Shared by the summary button and each history row so both word a state the same way for the same
 * now.
 */
private fun outgoingMmsLabel(item: DisplayMmsTransaction, now: Long): String =
    MmsRecoveryPolicy.outgoingLabel(item.state, item.createdAtMillis, now)

/**
 * Lists incoming MMS not yet RECEIVED, with download or save actions, a collapsible bar and a
 * details dialog.
 */
@Composable
internal fun IncomingMmsStatus(
    transactions: List<DisplayMmsTransaction>,
    onDownload: suspend (String) -> Unit,
) {
    val pending = transactions.filter { it.direction == "PLATFORM_INCOMING" && it.state != "RECEIVED" }
    // The id and state pairs serve as a remember key: any new, removed or changed pending item
    // re-expands a bar the user had collapsed.
    val pendingState = pending.map { it.id to it.state }
    var expanded by remember(pendingState) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // busyId and actionFailed are shared by the bar button and every dialog button, so this view
    // starts at most one download at a time.
    var busyId by remember { mutableStateOf<String?>(null) }
    var actionFailed by remember { mutableStateOf(false) }
    // The clock ticks only while some item is in an active state or can be downloaded now; this
    // check reads the system time directly because now is what this call produces.
    val now = rememberPlatformMmsClock(
        pending.any {
            it.state in MmsRecoveryPolicy.active ||
                MmsRecoveryPolicy.canDownload(it.state, it.nextAttemptAtMillis, System.currentTimeMillis())
        },
    )
    var showDetails by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    // Starts one download at a time; busyId is cleared however it ends.
    fun download(id: String) {
        // Returns early while another download is running; the buttons are also disabled then.
        if (busyId != null) return
        busyId = id
        actionFailed = false
        scope.launch {
            try {
                onDownload(id)
            } catch (e: CancellationException) {
                // Cancellation, such as the scope ending when this composable leaves, is rethrown
                // so it is not reported as a failed start; finally still clears busyId.
                throw e
            } catch (e: Exception) {
                // Any other exception from onDownload only sets the generic failure message.
                actionFailed = true
            } finally {
                busyId = null
            }
        }
    }

    // Collapsed form: a single button showing the pending count that re-expands the bar.
    if (pending.isNotEmpty() && !expanded) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) { Text("Pictures (${pending.size})", style = MaterialTheme.typography.bodySmall) }
    }
    if (pending.isNotEmpty() && expanded) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val item = pending.first()
            // First matching case wins: with two pending items the count label is used whatever
            // their states; a single PENDING_DOWNLOAD item reads waiting while canDownload allows
            // it at now and expired once it does not.
            val label = when {
                pending.size > 1 -> "${pending.size} incoming pictures · MMS"
                item.state == "DOWNLOADED" -> "Saving picture…"
                item.state == "PENDING_DOWNLOAD" && MmsRecoveryPolicy.canDownload(item.state, item.nextAttemptAtMillis, now) -> "Picture waiting · MMS"
                item.state == "PENDING_DOWNLOAD" -> "Picture expired · MMS"
                item.state == "DOWNLOAD_SAVE_FAILED" -> "Picture not saved"
                item.state == "DOWNLOADING" -> "Waiting for picture · MMS"
                else -> "Picture unavailable · MMS"
            }
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // An action button appears only for a single pending item that is a failed save or
            // downloadable at now; with several items the actions live in the details dialog.
            if (pending.size == 1 && (item.state == "DOWNLOAD_SAVE_FAILED" || MmsRecoveryPolicy.canDownload(item.state, item.nextAttemptAtMillis, now))) {
                val id = item.id
                // The label reads Starting… only while this item is the one being started;
                // otherwise it is Save for a failed save and Download for anything else.
                TextButton(
                    onClick = { download(id) },
                    enabled = busyId == null,
                ) { Text(if (busyId == id) "Starting…" else if (item.state == "DOWNLOAD_SAVE_FAILED") "Save" else "Download") }
            }
            TextButton(onClick = { showDetails = true }) { Text("Details") }
            // Collapsing also clears the failure message; expanded returns to true on the next
            // change to pending.
            IconButton(onClick = { expanded = false; actionFailed = false }) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Hide picture messages",
                )
            }
        }
    }
    // The failure note shows even when the bar is collapsed.
    if (actionFailed) {
        Text(
            "Could not start. Try again when ready.",
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (showDetails) {
        AppAlertDialog(
            onDismissRequest = { showDetails = false },
            title = { Text("Picture messages") },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Progress and error rows get fixed string keys alongside the id keys of the
                    // items.
                    if (busyId != null) {
                        item("recovery-progress") {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                    if (actionFailed) {
                        item("recovery-error") {
                            Text(
                                "Could not start. Try again when ready.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // Keyed by id so rows keep their identity when pending changes order or size.
                    items(pending.size, key = { pending[it].id }) { index ->
                        val item = pending[index]
                        Column {
                            Text(MmsRecoveryPolicy.label(item.state, item.nextAttemptAtMillis, now))
                            val formatted = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                .format(Date(item.createdAtMillis))
                            Text(formatted, style = MaterialTheme.typography.bodySmall)
                            // A failed save offers Save first; otherwise Download appears only
                            // when canDownload allows it at now.
                            if (item.state == "DOWNLOAD_SAVE_FAILED") {
                                TextButton(
                                    onClick = { download(item.id) },
                                    enabled = busyId == null,
                                ) { Text("Save") }
                            } else if (MmsRecoveryPolicy.canDownload(item.state, item.nextAttemptAtMillis, now)) {
                                TextButton(
                                    onClick = { download(item.id) },
                                    enabled = busyId == null,
                                ) { Text("Download") }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showDetails = false }) { Text("Close") } },
            dismissButton = {
                TextButton(onClick = {
                    showDetails = false
                    showHelp = true
                }) { Text("Connection help") }
            },
        )
    }
    if (showHelp) {
        PictureConnectionHelp { showHelp = false }
    }
}

/**
 * Static help text about MMS with a button that opens the system wireless settings.
 */
@Composable
internal fun PictureConnectionHelp(onClose: () -> Unit) {
    val context = LocalContext.current
    var connectionActionFailed by remember { mutableStateOf(false) }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text("Picture connection help") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Pictures use MMS. Texts can work even when pictures cannot.")
                Text("Wi-Fi calling can carry texts while MMS still waits for a carrier picture route. Keep Wi-Fi calling on.")
                Text("Google Messages can send pictures using RCS over Wi-Fi. That is a different service from MMS. RCS is not connected in CarrierMSG yet.")
                Text("A failed MMS connection does not mean your plan lacks picture messaging. Keep the draft and check the result before retrying.")
                Text("Your draft is kept. Check with the recipient before sending it again.")
                // runCatching turns a failure to start the activity, such as no screen handling
                // it, into a true flag; a later successful tap clears it.
                TextButton(onClick = {
                    connectionActionFailed = runCatching {
                        context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                    }.isFailure
                }) { Text("Open Wireless Settings") }
                if (connectionActionFailed) {
                    Text(
                        "Could not open that screen. Open phone Settings or your carrier's support site.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
    )
}
