package com.renvotro.midnightmessenger.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileChanges
import com.renvotro.midnightmessenger.connections.CommunityProfileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Saves the card's profile in the background; ignored while a save is already running. */
private fun onCardSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    store: CommunityProfileStore,
    saved: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    inFlight: MutableState<Boolean>,
    value: CommunityProfile
) {
    if (isCardSaving(saving)) return
    scope.launch {
        // Re-checked inside the coroutine because a launch can still be queued after the guard
        // above passed, and a second save must not start once the first has set saving.
        if (saving.value || inFlight.value) return@launch
        // Set before the save call so that taps made while it runs return early.
        saving.value = true
        saved.value = false
        // The sanitized copy is what gets stored, so the saved profile can differ from what was
        // typed.
        if (store.save(value.sanitized())) {
            failed.value = false
            // The card closes only after a successful save; on failure it stays open and failed is
            // set.
            closed.value = true
        } else {
            failed.value = true
        }
        // Both flags are cleared on success and on failure, which allows another save afterwards.
        saving.value = false
        inFlight.value = false
    }
}

private fun readEdited(edited: MutableState<CommunityProfile>): CommunityProfile = edited.value

private fun readSectionIndex(sectionIndex: MutableIntState): Int = sectionIndex.intValue

private fun readShowDiscard(showDiscard: MutableState<Boolean>): Boolean = showDiscard.value

private fun setShowDiscard(showDiscard: MutableState<Boolean>, value: Boolean) {
    showDiscard.value = value
}

private fun readShowPreview(showPreview: MutableState<Boolean>): Boolean = showPreview.value

private fun setShowPreview(showPreview: MutableState<Boolean>, value: Boolean) {
    showPreview.value = value
}

private fun readShowChanges(showChanges: MutableState<Boolean>): Boolean = showChanges.value

private fun setShowChanges(showChanges: MutableState<Boolean>, value: Boolean) {
    showChanges.value = value
}

@Composable
private fun CommunityProfileEditor(
    profile: CommunityProfile,
    initialSection: Boolean,
    saving: Boolean,
    saveFailed: Boolean,
    onClose: () -> Unit,
    onSave: (CommunityProfile) -> Unit
) {
    // Keyed on profile: when a different profile is loaded, the draft is reset and unsaved edits
    // are lost.
    val draft = remember(profile) { mutableStateOf(profile) }
    // Not keyed, so a later change to initialSection does not move the open section.
    val sectionIndex = remember { mutableIntStateOf(if (initialSection) 1 else 0) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    val showPreviewDialog = remember { mutableStateOf(false) }
    val showChangesDialog = remember { mutableStateOf(false) }
    val edited = readEdited(draft)
    // The diff is computed against the loaded profile, not the previous keystroke.
    val changes = remember(profile, edited) { CommunityProfileChanges.between(profile, edited) }
    // Compared by equality, so undoing every edit makes the draft clean again and turns Save off.
    val isDirty = edited != profile
    // Ignored while saving; a dirty draft asks before closing instead of dropping the edits.
    val requestClose = { if (!saving) { if (isDirty) setShowDiscard(showDiscardDialog, true) else onClose() } }
    val canSave = isDirty && !saving

    AppAlertDialog(
        onDismissRequest = requestClose,
        title = { Text("Edit your profile") },
        confirmButton = {
            // Save first opens the changes dialog for confirmation.
            MidnightButton(
                onClick = { setShowChanges(showChangesDialog, true) },
                enabled = canSave
            ) { Text("Save profile…") }
        },
        dismissButton = {
            TextButton(onClick = requestClose, enabled = !saving) { Text("Cancel") }
        },
        text = {
            CommunityProfileEditorBody(
                saving,
                draft,
                isDirty,
                changes,
                saveFailed,
                sectionIndex,
                showPreviewDialog
            )
        }
    )
    if (readShowPreview(showPreviewDialog)) {
        CommunityProfilePreview(
            edited,
            isDirty,
            { setShowPreview(showPreviewDialog, false) }
        )
    }
    if (readShowChanges(showChangesDialog)) {
        CommunityChangesDialog(
            profile,
            edited,
            saving,
            saveFailed,
            { field -> onFieldEdited(profile, draft, field) },
            { setShowChanges(showChangesDialog, false) },
            { onSaveClicked(onSave, draft) }
        )
    }
    if (readShowDiscard(showDiscardDialog)) {
        AppAlertDialog(
            onDismissRequest = { setShowDiscard(showDiscardDialog, false) },
            title = { Text("Discard your unsaved profile edits?") },
            confirmButton = {
                TextButton(onClick = { onDiscardConfirmed(onClose, showDiscardDialog) }) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { setShowDiscard(showDiscardDialog, false) }) { Text("Keep editing") }
            },
            text = {
                Text(
                    "Your changes have not been saved to the community page yet."
                )
            }
        )
    }
}
