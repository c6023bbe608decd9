package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.connections.CommunityInterest
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileChanges
import com.renvotro.midnightmessenger.connections.CommunityProfileField
import com.renvotro.midnightmessenger.connections.CommunityProfileReview
import com.renvotro.midnightmessenger.connections.CommunityPurpose

@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.levelFilterChips(
    readOnly: Boolean,
    level: MutableIntState,
    showDetails: MutableState<Boolean>
) {
    // Level is a single int shared by both chips, so picking one deselects the other; read-only
    // mode disables both along with the detail button.
    FilterChip(
        selected = level.intValue == 0,
        onClick = { level.intValue = 0 },
        label = { Text("Newcomer") },
        enabled = !readOnly
    )
    FilterChip(
        selected = level.intValue == 1,
        onClick = { level.intValue = 1 },
        label = { Text("Practiced") },
        enabled = !readOnly
    )
    TextButton(onClick = { showDetails.value = true }, enabled = !readOnly) {
        Text("Add detail")
    }
}

@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.purposeChips(readOnly: Boolean, state: MutableState<CommunityProfile>) {
    // One chip per purpose, in declaration order.
    CommunityPurpose.entries.forEach { purpose ->
        FilterChip(
            selected = state.value.purpose == purpose,
            onClick = { state.value = state.value.copy(purpose = purpose) },
            label = { Text(purpose.label) },
            enabled = !readOnly
        )
    }
}

@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.interestChips(readOnly: Boolean, state: MutableState<CommunityProfile>) {
    // One chip per interest, in declaration order.
    CommunityInterest.entries.forEach { interest ->
        FilterChip(
            selected = interest in state.value.interests,
            onClick = {
                state.value = CommunityProfileReview.toggleInterest(state.value, interest)
            },
            label = { Text(interest.label) },
            // At most five interests can be picked; picked ones stay toggleable.
            enabled = !readOnly &&
                (interest in state.value.interests || state.value.interests.size < 5)
        )
    }
}

// Puts one field of the edited profile back to the original profile's value.
private fun restoreField(
    state: MutableState<CommunityProfile>,
    profile: CommunityProfile,
    field: CommunityProfileField
) {
    // Only this field is reset; other fields keep their edits.
    state.value = CommunityProfileChanges.restore(state.value, profile, field)
}

private fun saveProfile(onSave: (CommunityProfile) -> Unit, state: MutableState<CommunityProfile>) {
    // Hands over the edited profile as it stands; the edit state itself is left as is.
    onSave(state.value)
}

// Closes the confirmation and then runs the confirmed action.
private fun confirmAndClose(onConfirm: () -> Unit, showConfirm: MutableState<Boolean>) {
    // The flag is cleared first, so the confirmation stays closed even if onConfirm throws.
    showConfirm.value = false
    onConfirm()
}
