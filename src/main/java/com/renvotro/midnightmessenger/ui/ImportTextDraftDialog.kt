/*
 * Shows incoming text in an editable field, merges it with a snapshot of the current draft using
 * the chosen append or replace mode, and previews the result from DraftImportPolicy.merge. The
 * snapshot's text and revision are passed back to onUse so the caller can refuse a stale apply,
 * and a false return marks the attempt rejected. Applying is disabled while the live draft differs
 * from the snapshot, after a rejection, when the merge is null, or when the edited text is blank.
 * A retry button retakes the snapshot.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.carrier.DraftImportMode
import com.renvotro.midnightmessenger.carrier.DraftImportPolicy

/** Lets the user review incoming text and merge it into the current draft before applying. */
@Composable
fun ImportTextDraftDialog(
    current: String,
    currentRevision: Long,
    supplied: String,
    onUse: (expectedText: String, expectedRevision: Long, nextText: String) -> Boolean,
    onKeep: () -> Unit,
    explanation: String = DraftReviewReason.EXTERNAL.explanation,
) {
    // Keyed on supplied, so the snapshot is taken once per incoming text and is not refreshed when
    // current later changes, which is what lets the check below detect a draft that moved while
    // the dialog was open.
    var source by remember(supplied) { mutableStateOf(current to currentRevision) }
    var draftText by remember(supplied) { mutableStateOf(supplied) }
    // Starts in REPLACE when the snapshot draft is blank, otherwise in APPEND so the user's
    // existing text is kept by default.
    var mode by remember(supplied) {
        mutableStateOf(if (current.isBlank()) DraftImportMode.REPLACE else DraftImportMode.APPEND)
    }
    var rejected by remember(supplied) { mutableStateOf(false) }
    // Recomputed only when the snapshot text, edited text or mode changes; a null result is
    // reported below as exceeding the 10,000-character limit.
    val merged = remember(source.first, draftText, mode) {
        DraftImportPolicy.merge(source.first, draftText, mode)
    }
    // Example: snapshot ("Hi", 3) against a current draft "Hi" at revision 4 gives true, so
    // applying stays disabled until the retry button resyncs.
    val sourceChanged = source.first != current || source.second != currentRevision
    val canApply = !sourceChanged && !rejected && merged != null && draftText.isNotBlank()
    // The confirm action sends the snapshot values, not the live ones, as the expected text and
    // revision, and stores the negation of onUse's result, so a refused apply keeps the dialog
    // open with the error and retry shown.
    AppAlertDialog(
        onDismissRequest = onKeep,
        dismissButton = {
            TextButton(onClick = onKeep) { Text("Review separately") }
        },
        confirmButton = {
            TextButton(
                enabled = canApply,
                onClick = { merged?.let { rejected = !onUse(source.first, source.second, it) } },
            ) {
                // A blank snapshot always gets "Use this draft", even in APPEND mode.
                Text(
                    if (mode == DraftImportMode.APPEND && source.first.isNotBlank()) {
                        "Add to my draft"
                    } else {
                        "Use this draft"
                    },
                )
            }
        },
        title = { Text("Review public draft") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(explanation)
                // An edit that would pass 10,000 characters is ignored as a whole rather than cut,
                // so an oversized paste leaves the field unchanged.
                OutlinedTextField(
                    value = draftText,
                    onValueChange = { if (it.length <= 10_000) draftText = it },
                    label = { Text("Incoming text - not sent automatically") },
                    supportingText = {
                        Text("${draftText.length} / 10,000 characters")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    maxLines = 5,
                )
                // Mode chips appear only when the snapshot has text; with a blank snapshot the
                // mode cannot be changed here.
                if (source.first.isNotBlank()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = mode == DraftImportMode.APPEND,
                            onClick = { mode = DraftImportMode.APPEND },
                            label = { Text("Add below mine") },
                        )
                        FilterChip(
                            selected = mode == DraftImportMode.REPLACE,
                            onClick = { mode = DraftImportMode.REPLACE },
                            label = { Text("Replace draft") },
                        )
                    }
                    Text(
                        if (mode == DraftImportMode.APPEND) {
                            "Your existing draft stays before this text."
                        } else {
                            "Applying will replace the existing text draft. Staged attachments are kept."
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (sourceChanged || rejected) {
                    Text(
                        "Your draft changed or couldn't be updated. Review the current draft before applying.",
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Retakes the snapshot from the current draft and revision, resets the mode by
                    // the same blank rule used on open, and clears the rejection; the edited
                    // incoming text is left as it is.
                    TextButton(
                        onClick = {
                            source = current to currentRevision
                            mode = if (current.isBlank()) {
                                DraftImportMode.REPLACE
                            } else {
                                DraftImportMode.APPEND
                            }
                            rejected = false
                        },
                    ) { Text("Retry with current draft") }
                }
                Text("Resulting draft · Not sent", style = MaterialTheme.typography.titleSmall)
                if (merged == null) {
                    Text(
                        "This combination exceeds the 10,000-character limit. " +
                            "Shorten the proposed text or choose Replace.",
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
                        // An empty merge shows a placeholder instead of an empty box.
                        Text(
                            merged.ifEmpty { "Empty draft" },
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                    // Counts the merged result, which in APPEND mode can exceed the field's own
                    // count shown above.
                    Text(
                        "${merged.length} / 10,000 characters · " +
                            "Review before sending",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
