/*
 * Compose controls for an inbox: a toolbar that opens a message-type picker and toggles selection
 * mode, the picker dialog, and a review dialog for archiving or restoring a batch of
 * conversations. InboxViewTools keeps only the picker's open flag locally. Transport, selection
 * and busy state all come from the caller and go back to it through callbacks. ArchiveBatchDialog
 * holds its own checkbox set, seeded from ArchiveReviewSelection.all and reset when rows changes,
 * and hands a set to onConfirm only when ArchiveReviewSelection.confirm returns non-null. While
 * busy is true, most controls are disabled so a second action cannot start during a save.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.model.Conversation

@Composable
internal fun InboxViewTools(
    transport: InboxTransport,
    onTransport: (InboxTransport) -> Unit,
    count: Int,
    selecting: Boolean,
    selectedCount: Int,
    onSelecting: () -> Unit,
    onSelectShown: () -> Unit,
    onArchive: () -> Unit,
    archived: Boolean,
    busy: Boolean,
) {
    // Picker visibility is purely local; the parent never sees it, and the flag is cleared by the
    // dialog's close callback below.
    var showMessageTypes by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // When the filter is ALL the button shows a generic prompt; otherwise it shows the
            // chosen transport's own label, so the current filter is visible without opening the
            // picker.
            TextButton(onClick = { showMessageTypes = true }, enabled = !busy) {
                Text(
                    if (transport == InboxTransport.ALL) {
                        stringResource(R.string.main_message_type)
                    } else {
                        transport.label
                    },
                )
            }
            // Enabled when there is something to select, or when already selecting, so the user
            // can still leave selection mode after the list drops to zero items.
            TextButton(onClick = onSelecting, enabled = !busy && (count > 0 || selecting)) {
                Text(
                    stringResource(
                        if (selecting) R.string.action_done else R.string.main_select,
                    ),
                )
            }
        }
        if (selecting) {
            // The fixed 100 is only formatted into the text; nothing in this function limits
            // selectedCount.
            Text(
                stringResource(R.string.main_selected_up_to, selectedCount, 100),
                style = MaterialTheme.typography.labelMedium,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onSelectShown, enabled = !busy && count > 0) {
                    Text(stringResource(R.string.main_select_shown))
                }
                // The label checks busy first and archived second, so with busy=true and
                // archived=true it reads as saving rather than restore.
                OutlinedButton(onClick = onArchive, enabled = !busy && selectedCount > 0) {
                    Text(
                        stringResource(
                            when {
                                busy -> R.string.main_saving
                                archived -> R.string.main_restore_selected
                                else -> R.string.main_archive_selected
                            },
                        ),
                    )
                }
            }
        }
    }
    // The picker is composed only while the flag is set; its close lambda clears the flag, which
    // removes it on the next recomposition.
    if (showMessageTypes) {
        MessageTypeDialog(transport, onTransport) { showMessageTypes = false }
    }
}

@Composable
internal fun MessageTypeDialog(
    transport: InboxTransport,
    onTransport: (InboxTransport) -> Unit,
    onClose: () -> Unit,
) {
    // Only a close button is offered; picking an option also closes the dialog through the
    // combined lambda below.
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.main_message_type_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    stringResource(R.string.main_message_type_note),
                    style = MaterialTheme.typography.bodySmall,
                )
                // One button per enum entry, in declaration order; the click lambda is remembered
                // per option and rebuilt only if the callbacks or the option change.
                InboxTransport.entries.forEach { option ->
                    val choose = remember(onTransport, option, onClose) {
                        { onTransport(option); onClose() }
                    }
                    TextButton(
                        onClick = choose,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // A check mark prefixes the option equal to the current transport, so
                        // exactly one entry is marked.
                        val mark = if (option == transport) "✓ " else ""
                        Text("$mark${option.label}")
                    }
                }
            }
        },
    )
}

@Composable
internal fun ArchiveBatchDialog(
    rows: List<Conversation>,
    archived: Boolean,
    busy: Boolean,
    failed: Boolean,
    onConfirm: (Set<String>) -> Unit,
    onClose: () -> Unit,
) {
    // Recomputed only when rows changes, so recompositions caused by checkbox toggles do not rerun
    // the eligibility scan.
    val eligibleIds = remember(rows) { ArchiveReviewSelection.all(rows) }
    // Selection starts as every eligible id and is discarded and reseeded whenever a different
    // rows value arrives.
    var selected by remember(rows) { mutableStateOf(eligibleIds) }
    // A null result from confirm disables the confirm button; a non-null set is what gets passed
    // to onConfirm.
    val confirmed = remember(rows, selected) { ArchiveReviewSelection.confirm(rows, selected) }
    // Outside taps and back presses are ignored while busy, so the dialog cannot vanish in the
    // middle of a save.
    AppAlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            MidnightButton(
                onClick = { confirmed?.let(onConfirm) },
                enabled = !busy && confirmed != null,
            ) {
                // The count shown comes from selected.size, not from the confirmed set; both the
                // button and the title use it.
                Text(
                    if (busy) {
                        stringResource(R.string.main_saving)
                    } else {
                        stringResource(
                            if (archived) R.string.main_restore_n else R.string.main_archive_n,
                            selected.size,
                        )
                    },
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) {
                Text(stringResource(R.string.action_cancel))
            }
        },
        title = {
            Text(
                pluralStringResource(
                    if (archived) R.plurals.main_restore_conversations_q else R.plurals.main_archive_conversations_q,
                    selected.size,
                    selected.size,
                ),
            )
        },
        text = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item(key = "explanation") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.main_archive_kept))
                        Text(
                            stringResource(
                                R.string.main_archive_included,
                                selected.size,
                                rows.size,
                            ),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // No eligible ids means an error line here and, below, an empty list of
                        // rows, so nothing can be checked.
                        if (eligibleIds.isEmpty()) {
                            Text(
                                stringResource(R.string.main_archive_invalid),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // The failure message sits in the same block, so it appears above the
                        // conversation list without replacing it.
                        if (failed) {
                            Text(
                                stringResource(R.string.main_archive_failed),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Select all is disabled once the selection already equals the
                            // eligible set, or when that set is empty.
                            TextButton(
                                onClick = { selected = eligibleIds },
                                enabled = !busy && selected != eligibleIds && eligibleIds.isNotEmpty(),
                            ) { Text(stringResource(R.string.main_select_all)) }
                            // Clearing leaves the dialog open; with an empty set, the confirm
                            // result decides whether the button stays enabled.
                            TextButton(
                                onClick = { selected = emptySet() },
                                enabled = !busy && selected.isNotEmpty(),
                            ) { Text(stringResource(R.string.main_clear)) }
                        }
                    }
                }
                // Row keys carry a "conversation:" prefix so an id such as "explanation" becomes
                // "conversation:explanation" and cannot clash with the header or footer item keys.
                items(
                    if (eligibleIds.isEmpty()) emptyList() else rows,
                    key = { "conversation:${it.id}" },
                ) { conversation ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = conversation.id in selected,
                            onCheckedChange = { toggled ->
                                selected = selected.toMutableSet().apply {
                                    if (toggled) add(conversation.id) else remove(conversation.id)
                                }
                            },
                            enabled = !busy,
                        )
                        // Weight 1 lets the text column take the width left after the checkbox, so
                        // long names ellipsize instead of pushing the row wider.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                conversation.displayName,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Newlines become spaces so a multi-line preview still fits the
                            // single-line limit.
                            Text(
                                conversation.preview.replace('\n', ' '),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
                item(key = "review-footer") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // This note appears only when archiving, not when restoring.
                        if (!archived) {
                            Text(
                                stringResource(R.string.main_archive_still_arrive),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            stringResource(R.string.main_archive_undo_note),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            stringResource(R.string.main_archive_cancel_note),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}
