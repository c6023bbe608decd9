/*
 * Shows a scrollable alert dialog where the user reviews unsaved community profile edits before
 * saving. Each entry in changes becomes a card with its saved value, its new value and an undo
 * button that passes the field back through onUndo. isSaving is read in two places: it blocks
 * dismissal by outside tap or back, and it disables every undo button. Warnings about the draft's
 * interests and a failed save follow the list, and an informational footer always closes the
 * content.
 */
@file:JvmName("CommunityProfileCardKt")

package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.connections.CommunityField
import com.renvotro.midnightmessenger.connections.CommunityFieldChange
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileReview

/**
 * Dialog that lists the pending field changes, each with its saved and new value, and lets the user undo them.
 */
@Composable
private fun CommunityChangesDialog(
    changes: List<CommunityFieldChange>,
    draft: CommunityProfile,
    saveFailed: Boolean,
    isSaving: Boolean,
    onUndo: (CommunityField) -> Unit,
    onDismiss: () -> Unit
) {
    // Dismiss requests are ignored while isSaving is true, but the Done button still calls
    // onDismiss directly, so it can close the dialog mid-save.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.id_card_edit_done)) }
        },
        title = { Text(stringResource(R.string.comm_card_review_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(stringResource(R.string.comm_card_review_intro))
                // An empty list, for example after every change has been undone, shows this
                // message in place of cards while the dialog stays open.
                if (changes.isEmpty()) {
                    Text(stringResource(R.string.comm_card_all_undone))
                }
                // Cards come straight from the caller's list, so an undone card disappears only
                // when the caller recomposes with a list that no longer holds that field.
                changes.forEach { change ->
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The label appears here in its own casing, while the undo button text
                            // uses a lowercased copy.
                            Text(change.field.label, style = MaterialTheme.typography.titleSmall)
                            Text(
                                stringResource(R.string.comm_card_saved),
                                style = MaterialTheme.typography.labelMedium
                            )
                            // before is the saved value and after is the value that saving would
                            // write, both shown as plain strings.
                            Text(change.before)
                            Text(
                                stringResource(R.string.comm_card_after_saving),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Text(change.after)
                            TextButton(
                                onClick = { onUndo(change.field) },
                                enabled = !isSaving
                            ) {
                                // Lowercasing with Locale.ROOT keeps the result independent of the
                                // device locale, so locale-specific case rules such as Turkish
                                // dotted and dotless i do not apply.
                                Text(
                                    stringResource(
                                        R.string.comm_card_undo,
                                        change.field.label.lowercase(java.util.Locale.ROOT)
                                    )
                                )
                            }
                        }
                    }
                }
                // This check runs on the whole draft rather than on the change list, so the
                // warning can appear even when changes is empty.
                if (CommunityProfileReview.needsInterest(draft)) {
                    Text(
                        stringResource(R.string.comm_card_needs_interest_review),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // saveFailed is only shown here, so retrying or clearing it is up to the caller.
                if (saveFailed) {
                    Text(
                        stringResource(R.string.comm_card_save_failed),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The footer is shown unconditionally, whatever the save state or number of
                // changes.
                Text(
                    stringResource(R.string.comm_card_not_published_no_service),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}
