/*
 * Shows a dialog for reviewing a saved snapshot of unsent text and discarding it. Discarding is
 * allowed only while the live draft still matches that snapshot. The dialog compares the current
 * draft state against the reviewed snapshot. If they differ, it disables Discard and shows a
 * warning. A retry-save button appears whenever the draft is unsaved or reports an error. While
 * busy, every action is disabled and dismiss requests are ignored.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.data.TextDraftSnapshot
import com.renvotro.midnightmessenger.data.TextDraftState

@Composable
fun TextDraftReviewDialog(
    reviewed: TextDraftSnapshot,
    current: TextDraftState,
    attachmentCount: Int,
    busy: Boolean,
    error: String?,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onClose: () -> Unit
) {
    // All three checks must pass. For example, if the text is identical but the revision has
    // advanced, this is false, so Discard is disabled and the change warning appears.
    val unchanged = current.loaded && current.revision == reviewed.revision && current.text == reviewed.text
    // Keyed on busy and onClose, so the dismiss lambda is rebuilt when either changes. Back
    // presses and outside taps do nothing while an operation runs.
    val closeAction = remember(busy, onClose) { { if (!busy) onClose() } }
    AppAlertDialog(
        onDismissRequest = closeAction,
        confirmButton = {
            TextButton(
                onClick = onDiscard,
                enabled = !busy && unchanged && reviewed.text.isNotEmpty()
            ) { Text(if (busy) "Working…" else "Discard text draft") }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("Close") }
        },
        title = { Text("Review unsent text") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Unsent text · On this phone", style = MaterialTheme.typography.labelMedium)
                // The count is taken from the reviewed snapshot, not the live draft. The limit is
                // only displayed here, not checked.
                Text("${reviewed.text.length} / 10,000 characters", style = MaterialTheme.typography.bodySmall)
                Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
                    Text(reviewed.text, Modifier.padding(12.dp))
                }
                Text("Discard removes only this text draft. Your messages and $attachmentCount staged attachments are kept. A short Undo option appears after a successful discard.")
                // When the draft has moved on, the warning takes the place of the save status
                // line.
                if (!unchanged) {
                    Text(
                        "The draft changed after this review opened. Close and review the current text before discarding.",
                        color = MaterialTheme.colorScheme.error
                    )
                } else {
                    Text(
                        when {
                            // The error is checked before saved, so a draft that is marked saved
                            // but also has an error still asks for a retry.
                            current.error != null -> "Text is kept here, but saving needs a retry."
                            current.saved -> "Saved on this phone"
                            else -> "Saving draft…"
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // This does not depend on unchanged, so retrying a save stays possible even after
                // the draft changed.
                val needsSaveHelp = !current.saved || current.error != null
                if (needsSaveHelp) {
                    TextButton(onClick = onSave, enabled = !busy) { Text("Save this text again") }
                }
                // This is the dialog-level error passed in by the caller, separate from the
                // draft's own current.error.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    )
}
