package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileReview
import com.renvotro.midnightmessenger.connections.CommunityPurpose

// Scrolling body of the profile editor: step chips, then either the name and
// introduction fields (step 0) or the match priority controls, followed by the
// interest chips and the status and validation messages.
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun CommunityProfileEditorContent(
    saving: Boolean,
    profileState: MutableState<CommunityProfile>,
    hasChanges: Boolean,
    changedFields: List<*>,
    saveFailed: Boolean,
    stepState: MutableIntState,
    stepNotice: MutableState<Boolean>,
) {
    // The height is capped at 480 dp, and anything taller scrolls inside this column.
    Column(
        Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.comm_card_on_phone),
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            stepChips(saving, stepState, stepNotice)
        }
        // Step 0 shows the name, introduction and purpose fields; every other step value falls
        // through to the priority controls.
        if (stepState.intValue == 0) {
            OutlinedTextField(
                value = profileState.value.name,
                onValueChange = { typed ->
                    if (
                        typed.length <= 40 &&
                            typed.none(Char::isISOControl)
                    ) {
                        // An edit longer than 40 characters or holding any control character is
                        // dropped whole rather than cut, so pasting 45 characters leaves the
                        // previous name in place.
                        profileState.value = profileState.value.copy(name = typed)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text(stringResource(R.string.comm_card_display_name)) },
                supportingText = {
                    Text("${profileState.value.name.length} / 40")
                },
                singleLine = true,
            )
            OutlinedTextField(
                value = profileState.value.introduction,
                onValueChange = { typed ->
                    if (
                        typed.length <= 180 &&
                            typed.all { character -> !character.isISOControl() || character == '\n' }
                    ) {
                        // The same rule as the name, but the limit is 180 and a newline is the
                        // only control character allowed, so a typed tab rejects the edit.
                        profileState.value = profileState.value.copy(introduction = typed)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text(stringResource(R.string.comm_card_introduction)) },
                supportingText = {
                    Text("${profileState.value.introduction.length} / 180")
                },
                minLines = 2,
                maxLines = 4,
            )
            Text(
                stringResource(R.string.comm_card_what_brings_you),
                style = MaterialTheme.typography.titleSmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The purpose chips act as a single choice: a click replaces the purpose, and
                // clicking the selected chip again keeps it, so the purpose can never be cleared
                // here.
                CommunityPurpose.entries.forEach { candidate ->
                    FilterChip(
                        selected = profileState.value.purpose == candidate,
                        enabled = !saving,
                        onClick = {
                            profileState.value = profileState.value.copy(purpose = candidate)
                        },
                        label = { Text(candidate.label) },
                    )
                }
            }
        } else {
            Text(
                stringResource(R.string.comm_card_future_service),
                style = MaterialTheme.typography.bodySmall,
            )
            // Each callback copies the current profile and changes one field, so edits made on
            // step 0 survive. All controls are disabled while saving.
            MatchPriorityControl(
                stringResource(
                    R.string.comm_card_purpose,
                    profileState.value.purpose.label,
                ),
                profileState.value.purposePriority,
                !saving,
                { next ->
                    profileState.value = profileState.value.copy(purposePriority = next)
                },
            )
            MatchPriorityControl(
                stringResource(R.string.comm_card_shared_interests),
                profileState.value.interestPriority,
                !saving,
                { next ->
                    profileState.value = profileState.value.copy(interestPriority = next)
                },
            )
            MatchPriorityControl(
                stringResource(R.string.comm_card_government_id),
                profileState.value.governmentIdPriority,
                !saving,
                { next ->
                    profileState.value = profileState.value.copy(governmentIdPriority = next)
                },
            )
            Text(
                stringResource(R.string.comm_card_government_id_note),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The two format arguments are the current interest count and 5.
        Text(
            stringResource(
                R.string.comm_card_interests_count,
                profileState.value.interests.size,
                5,
            ),
            style = MaterialTheme.typography.titleSmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            interestChips(saving, profileState)
        }
        // This is outside the step branch, so the warning shows on both steps.
        if (CommunityProfileReview.needsInterest(profileState.value)) {
            Text(
                stringResource(R.string.comm_card_needs_interest),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // This is also shown on both steps whenever the purpose is RELATIONSHIPS.
        if (profileState.value.purpose == CommunityPurpose.RELATIONSHIPS) {
            Text(
                stringResource(R.string.comm_card_relationships_note),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The changed-field list is read only when hasChanges is set; otherwise the no-changes
        // text shows even if the list is not empty.
        Text(
            if (hasChanges) {
                // The size is passed twice: once to pick the plural form and once as the number
                // shown.
                pluralStringResource(
                    R.plurals.comm_card_changed_fields,
                    changedFields.size,
                    changedFields.size,
                )
            } else {
                stringResource(R.string.comm_card_no_changes)
            },
            style = MaterialTheme.typography.bodySmall,
        )
        if (saveFailed) {
            Text(
                stringResource(R.string.comm_card_save_failed),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
