/*
 * Renders the dialog that reviews unsaved community-profile edits, plus a chip selector for match
 * priority. CommunityChangesDialog diffs the saved and draft profiles, hands the resulting changes
 * to the private CommunityProfileComparison, and uses the saving flag to lock dismissal, the back
 * buttons and the save button. Restoring a field only reports that field through onRestore. The
 * caller must pass back new profiles for the list to shrink. MatchPriorityControl holds no state:
 * it shows one chip per MatchPriority and reports a tap through onChange.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileChanges
import com.renvotro.midnightmessenger.connections.CommunityProfileField
import com.renvotro.midnightmessenger.connections.CommunityProfileReview
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.connections.MatchPriority
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.Modifier
import com.renvotro.midnightmessenger.connections.CommunityFieldChange

// Lists the differences between the saved and the draft profile and offers back and save.
@Composable
internal fun CommunityChangesDialog(
    saved: CommunityProfile,
    draft: CommunityProfile,
    saving: Boolean,
    failed: Boolean,
    onRestore: (CommunityProfileField) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit
) {
    // The diff is kept across recompositions and recomputed only when saved or draft is no longer
    // equal to its previous value.
    val changedFields = remember(saved, draft) {
        CommunityProfileChanges.between(saved, draft)
    }
    // Save needs both no running save and approval from CommunityProfileReview.canSave, which
    // compares the draft against the saved profile.
    val saveEnabled =
        !saving &&
            CommunityProfileReview.canSave(draft, saved)
    // The dialog cannot be dismissed while a save is running.
    val dismiss = remember(saving, onBack) {
        {
            // The lambda is rebuilt whenever saving or onBack changes, so it reads the current
            // saving value rather than the one captured in an earlier composition.
            if (!saving) onBack()
        }
    }
    AppAlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(R.string.comm_profile_compare_title)) },
        text = {
            CommunityProfileComparison(
                changedFields,
                profile = draft,
                failed = failed,
                sending = saving,
                onRestore = onRestore
            )
        },
        confirmButton = {
            MidnightButton(
                onClick = onSave,
                enabled = saveEnabled
            ) {
                // While a save is running, the confirm label switches to the saving text instead
                // of the save prompt.
                Text(
                    stringResource(
                        if (saving) {
                        R.string.comm_saving
                    } else {
                        R.string.comm_card_save_on_phone
                    }
                    )
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onBack, enabled = !saving) {
                // This button is disabled during a save, just like the dismiss lambda, so a
                // running save cannot be left from here.
                Text(stringResource(R.string.comm_change_back))
            }
        }
    )
}

// A titled row of filter chips, one per match priority; the chip matching the
// current selection is shown as selected.

@Composable
internal fun MatchPriorityControl(
    title: String,
    selected: MatchPriority,
    enabled: Boolean,
    onChange: (MatchPriority) -> Unit
) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips follow the enum's declaration order. Only the entry equal to selected is
            // marked, and tapping an already selected chip still calls onChange.
            MatchPriority.entries.forEach { priority ->
                FilterChip(
                    selected = selected == priority,
                    onClick = { onChange(priority) },
                    label = { Text(priority.label) },
                    enabled = enabled
                )
            }
        }
    }
}

/**
 * The changes a save would make, each with its before and after value and a way to put that one
 * field back; a failed save and a running save are noted below.
 */
@Composable
private fun CommunityProfileComparison(
    changes: List<CommunityFieldChange>,
    profile: CommunityProfile,
    failed: Boolean,
    sending: Boolean,
    onRestore: (CommunityProfileField) -> Unit,
) {
    // The height is capped at 420 dp and the column scrolls, so a long list of changes scrolls
    // inside the dialog instead of stretching it.
    Column(
        Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With an empty list, only this message appears above any warnings.
        if (changes.isEmpty()) Text(stringResource(R.string.comm_profile_no_changes))
        changes.forEach { change ->
            Column(Modifier.fillMaxWidth()) {
                Text(change.field.label, style = MaterialTheme.typography.labelLarge)
                Text(change.before, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(change.after, style = MaterialTheme.typography.bodyMedium)
                // Each button restores just its own field, and all of them are disabled while
                // sending.
                TextButton(onClick = { onRestore(change.field) }, enabled = !sending) {
                    Text(stringResource(R.string.comm_change_back))
                }
            }
        }
        // The interest warning depends on the draft alone, so it can appear even when nothing
        // changed.
        if (CommunityProfileReview.needsInterest(profile)) {
            Text(stringResource(R.string.comm_profile_needs_interest), color = MaterialTheme.colorScheme.error)
        }
        // The failure note and the progress bar are independent, so both show if the caller sets
        // failed and sending together.
        if (failed) Text(stringResource(R.string.comm_profile_save_failed), color = MaterialTheme.colorScheme.error)
        if (sending) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
