/*
 * Builds the owner's report dashboard. Raw incoming report messages are parsed, joined with their
 * stored triage state, filtered by status and shown as cards with actions. ownerReportRows does
 * the join. OwnerReportsDialog collects the messaging state and the triage flow, rebuilds the rows
 * whenever either changes, and holds the filter, block target and feedback. ReportCard draws one
 * row and raises open, block and status callbacks, which the dialog turns into messaging calls and
 * store writes. The store is loaded once when the dialog opens, and any report without a stored
 * entry gets a default triage.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ReportInbox
import com.renvotro.midnightmessenger.signalpilot.ReportStatus
import com.renvotro.midnightmessenger.signalpilot.ReportTriage
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.AppType
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** The rows for the owner reports screen: parseable reports joined with their triage (a default
 *  triage when none is stored). */
internal fun ownerReportRows(
    entries: List<ChatEntry>,
    triage: Map<String, ReportTriage>,
): List<OwnerReportRow> = entries.mapNotNull { entry ->
    val parsed = ReportInbox.parse(entry.text) ?: return@mapNotNull null
    // Entries that ReportInbox.parse rejects are dropped, so rows can be fewer than entries. The
    // triage lookup key is built from the sender account and the message time, so two reports from
    // one peer at different times keep separate statuses.
    OwnerReportRow(entry, parsed, triage[ReportTriage.key(entry.peerAccountId, entry.at)] ?: ReportTriage())
}

/**
 * The owner's reports dashboard: the reports sent to this account, accepted or not, with their
 * triage status.
 */
@Composable
internal fun OwnerReportsDialog(onClose: () -> Unit) {
    // Context and appScope are captured here so the card callbacks can run store writes and chat
    // navigation outside the composable body.
    val context = LocalContext.current
    val appScope = rememberCoroutineScope()
    val state by SignalMessaging.state.collectAsState()
    // When messaging is not Ready, revision is 0, so the rows stay keyed to that value until a
    // Ready state with a revision arrives.
    val revision = (state as? SignalState.Ready)?.revision ?: 0
    val triage by OwnerReportsStore.triage.collectAsState()

    // Keyed on Unit, so the store is loaded once each time the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { OwnerReportsStore.load(context) }

    // Recomputed when messages change (revision) or triage state changes.
    val rows = remember(revision, triage) {
        // incomingReports is read synchronously inside remember. A new report only shows up after
        // revision or triage changes, because nothing else invalidates this block.
        ownerReportRows(SignalMessaging.incomingReports(), triage)
    }
    // The dialog opens on the NEW filter. A null value means "All".
    var filter by remember { mutableStateOf<ReportStatus?>(ReportStatus.NEW) }
    // Holds the reported account id that is waiting for block confirmation. A non-null value opens
    // the confirm dialog.
    var blockTarget by remember { mutableStateOf<String?>(null) }
    // Set only after a block is confirmed. Nothing here clears it, so it stays until the dialog
    // leaves composition.
    var feedback by remember { mutableStateOf<String?>(null) }

    // The first lambda clears blockTarget and so closes the confirm dialog. The second only sets
    // the feedback text.
    blockTarget?.let { target ->
        BlockConfirmDialog(target, { blockTarget = null }, { feedback = "Blocked on this phone." })
    }

    // The dialog takes the full screen instead of the platform width and uses the app's
    // secure-window policy, so the report contents follow the same capture rules as the rest of
    // the app.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            securePolicy = appSecurePolicy(),
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                    Text("Reports", style = MaterialTheme.typography.titleLarge)
                }

                // Status filter chips with counts, then All.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Counts come from all rows, not only the visible ones, so chip numbers do not
                    // change with the selected filter. For example, two NEW rows and one RESOLVED
                    // row give NEW 2, REVIEWING 0, RESOLVED 1 and All 3.
                    val counts = ReportStatus.entries.associateWith { status ->
                        rows.count { it.triage.status == status }
                    }
                    ReportStatus.entries.forEach { status ->
                        FilterChip(
                            selected = filter == status,
                            onClick = { filter = status },
                            label = { Text("${status.label} (${counts[status]})") },
                        )
                    }
                    FilterChip(
                        selected = filter == null,
                        onClick = { filter = null },
                        label = { Text("All (${rows.size})") },
                    )
                }

                Text(
                    text = "Reports sent to this account, end-to-end encrypted. AI host flags are " +
                        "automated, for human review, and show a masked excerpt. Resolved " +
                        "reports are deleted within 90 days (kept up to 1 year only when needed " +
                        "for a legal obligation or to stop repeated abuse). Nothing is deleted " +
                        "automatically: delete the report message in its chat when it's time.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
                // Shown above the list only after a confirmed block.
                feedback?.let { text ->
                    Text(
                        text,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = AppType.bodySmall,
                    )
                }

                // The filter is applied here rather than in rows, so switching chips only
                // refilters without re-parsing messages.
                val visible = rows.filter { filter == null || it.triage.status == filter }
                // The two messages tell an empty inbox apart from a filter that hides every row.
                // The LazyColumn below is still composed, just with no items.
                if (visible.isEmpty()) {
                    Text(
                        if (rows.isEmpty()) "No reports have reached this account."
                        else "Nothing here.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying items by row.key keeps each card's remembered state, such as expanded
                    // details, with its report when statuses change and rows move between filters.
                    items(visible, key = { it.key }) { row ->
                        ReportCard(
                            row = row,
                            onOpen = {
                                onClose()
                                SignalMessaging.openAndRefresh(appScope, context, row.entry.peerAccountId)
                            },
                            onBlock = {
                                val target = row.parsed.reportedAccountId
                                if (target != null) blockTarget = target
                            },
                            onStatus = { status ->
                                appScope.launch {
                                    // The write runs in the dialog's coroutine scope. Once it
                                    // updates the triage flow, rows recompute and the card moves
                                    // to its new status group.
                                    OwnerReportsStore.set(context, row.key, status)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun ReportCard(
    row: OwnerReportRow,
    onOpen: () -> Unit,
    onBlock: () -> Unit,
    onStatus: (ReportStatus) -> Unit,
) {
    val parsed = row.parsed
    // Keyed on row.key, so an item slot reused for a different report starts collapsed.
    var showDetails by remember(row.key) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Reason + triage badge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Automated host flags and reports filed by a person get different leading glyphs.
                val flag = if (parsed.automated) "🤖 " else "⚑ "
                Text(
                    flag + parsed.reason,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // This when covers all three statuses. Adding a status means adding branches here
                // and in the action row below.
                val badgeColor = when (row.triage.status) {
                    ReportStatus.NEW -> MaterialTheme.colorScheme.errorContainer
                    ReportStatus.REVIEWING -> MaterialTheme.colorScheme.tertiaryContainer
                    ReportStatus.RESOLVED -> MaterialTheme.colorScheme.secondaryContainer
                }
                Surface(shape = RoundedCornerShape(50), color = badgeColor) {
                    Text(
                        row.triage.status.label,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                        fontSize = AppType.labelMedium,
                    )
                }
            }

            // The username and the id hint are built independently, so either can be missing. For
            // example, username "sam" with id "abcdef123456" gives "@sam · abcdef12…".
            val who = parsed.reportedUsername?.let { "@$it" } ?: "(no username)"
            val idHint = parsed.reportedAccountId?.take(8)?.let { " · $it…" }
                ?: " · account id not readable"
            Text("Reported: $who$idHint", fontSize = AppType.bodyMedium)
            // For automated flags, the host's self-reported username is labelled as its own claim.
            // Otherwise the sender is named from the contact list.
            val from = if (parsed.automated) {
                "AI host" + (parsed.hostUsername?.let { " @$it (its own claim)" } ?: "")
            } else {
                reporterName(row.reporter)
            }
            // Reports from senders who are not accepted are marked as message requests.
            val requestNote = if (SignalMessaging.isAccepted(row.reporter)) "" else " · message request"
            Text("From: $from$requestNote", fontSize = AppType.bodySmall)
            parsed.community?.let { community ->
                Text("Community: @$community", fontSize = AppType.bodySmall)
            }
            // When no categories were parsed, the reason stands in, so this line is never empty.
            val categories = parsed.categories.ifEmpty { listOf(parsed.reason) }
            // The severity suffix is added only when the parsed report carries one.
            val severityNote = parsed.severity?.let { " · severity $it" } ?: ""
            Text("Categories: ${categories.joinToString()}$severityNote", fontSize = AppType.bodySmall)
            // The local receive time is preferred. When it is missing, the entry's own timestamp
            // is used.
            val receivedAt = row.entry.receivedAt ?: row.entry.at
            Text(
                "Received ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(receivedAt))}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
            // The line appears only for reports that have a resolve time. 7_776_000_000 ms equals
            // 90 × 86,400,000 ms (one day), so a report resolved on 1 March shows a delete-by date
            // 90 days later.
            row.triage.resolvedAt?.let { resolved ->
                // Shows the delete-by date, 90 days after resolving; nothing is deleted automatically.
                Text(
                    "Resolved ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(resolved))} · " +
                        "delete the report message by ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(resolved + 7_776_000_000L))} " +
                        "(up to 1 year only if needed for a legal obligation or repeated abuse).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
            }

            // Messages and the note are hidden until the toggle below is pressed. The button label
            // shows how many messages there are beforehand.
            if (showDetails) {
                if (parsed.messages.isEmpty()) {
                    Text(
                        "No messages included.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.bodySmall,
                    )
                }
                parsed.messages.forEach { message ->
                    Text("${message.author}, ${message.time}: ${message.text}", fontSize = AppType.bodySmall)
                }
                parsed.note?.let { note -> Text("Note: $note", fontSize = AppType.bodySmall) }
            }
            TextButton(onClick = { showDetails = !showDetails }) {
                Text(
                    if (showDetails) "Hide details"
                    else "Show messages and note (${parsed.messages.size})",
                )
            }

            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // onOpen closes this dialog before opening the reporter's chat, so the chat is not
                // left behind the full-screen dialog.
                OutlinedButton(onClick = onOpen) { Text("Open chat") }
                // Block is offered only when the reported id could be read, SignalMessaging allows
                // blocking it, and it is not blocked already.
                parsed.reportedAccountId?.let { target ->
                    if (SignalMessaging.canBlockOrReport(target) && !SignalMessaging.isBlocked(target)) {
                        OutlinedButton(onClick = onBlock) { Text("Block") }
                    }
                }
                // NEW and RESOLVED both move to REVIEWING, shown as "Mark reviewing" and "Reopen".
                // REVIEWING has no button of its own here.
                when (row.triage.status) {
                    ReportStatus.NEW -> OutlinedButton(onClick = { onStatus(ReportStatus.REVIEWING) }) {
                        Text("Mark reviewing")
                    }
                    ReportStatus.REVIEWING -> Unit
                    ReportStatus.RESOLVED -> OutlinedButton(onClick = { onStatus(ReportStatus.REVIEWING) }) {
                        Text("Reopen")
                    }
                }
                // Every status except RESOLVED can go straight to resolved, including NEW, which
                // skips review.
                if (row.triage.status != ReportStatus.RESOLVED) {
                    OutlinedButton(onClick = { onStatus(ReportStatus.RESOLVED) }) { Text("Resolve") }
                }
            }
        }
    }
}

private fun reporterName(accountId: String): String {
    val contact = SignalMessaging.contact(accountId)
    return contact?.displayName
        ?: contact?.username?.let { "@$it" }
        ?: "Someone (${accountId.take(8)}…)"
}
