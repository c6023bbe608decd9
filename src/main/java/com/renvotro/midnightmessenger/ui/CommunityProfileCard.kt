/*
 * Shows the community profile card and the dialogs it opens: a profile editor with a
 * review-and-save flow, a discard confirmation and a read-only preview. The card loads the profile
 * from CommunityProfileStore when it first appears and again on each retry, and renders a loaded,
 * failed or empty state from that result. The editor works on its own draft copy of the loaded
 * profile and hands the finished draft to the card's save callback. The card writes the draft and
 * then reads it back, and it only adopts the stored result if that read returns a profile. Flags
 * held in Compose state in the card and the editor decide which dialog is on screen, and they
 * block closing and editing while a save is running.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.connections.CommunityProfileChanges
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.res.pluralStringResource
import com.renvotro.midnightmessenger.connections.CommunityProfileReview
import com.renvotro.midnightmessenger.connections.CommunityPurpose
import androidx.compose.foundation.layout.FlowRowScope
import com.renvotro.midnightmessenger.connections.CommunityInterest
import com.renvotro.midnightmessenger.connections.CommunityProfileField
import androidx.compose.material3.HorizontalDivider

/**
 * The loaded profile gates every action button, so no editor, preview or verification entry can
 * open until a read has returned a non-null profile.
 */
@Composable
fun CommunityProfileCard(onOpenVerification: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the application context, so the store survives recompositions and is only rebuilt
    // if that context changes.
    val store = remember(context.applicationContext) {
        CommunityProfileStore(context.applicationContext)
    }
    val scope = rememberCoroutineScope()
    // Stays null until the first read succeeds with a profile, or when the store reports that no
    // profile exists.
    var profile by remember { mutableStateOf<CommunityProfile?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Only incremented by the retry button; because it is a key of the LaunchedEffect below, each
    // increment reruns the read.
    var reloadCount by remember { mutableIntStateOf(0) }
    var editorOpen by remember { mutableStateOf(false) }
    // Opens the same editor as editorOpen, but starts it on the second section, because the editor
    // takes this flag as initialSection.
    var verificationOpen by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var previewOpen by remember { mutableStateOf(false) }
    // True while a save coroutine runs. The editor receives it as its saving flag, and the card
    // ignores close and save requests while it is set.
    var editLocked by remember { mutableStateOf(false) }
    // Despite its name, it is set to true when a save fails or when the read-back returns nothing,
    // and it reaches the editor as saveFailed.
    var canSave by remember { mutableStateOf(false) }

    // Reruns whenever the store instance or reloadCount changes, and is cancelled when the card
    // leaves composition.
    LaunchedEffect(store, reloadCount) {
        // Cleared before each attempt, so a retry shows the empty state rather than the old error
        // while the read is in flight.
        loadFailed = false
        try {
            profile = store.read()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // being reported as a load failure.
            throw cause
        } catch (_: Exception) {
            loadFailed = true
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Badge,
                    contentDescription = stringResource(R.string.community_profile_content_description),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = stringResource(R.string.community_profile_title),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = when {
                    // A loaded profile wins over the error flag, so the name is shown even if a
                    // later read has failed.
                    profile != null -> profile!!.name
                    loadFailed -> stringResource(R.string.community_profile_unavailable)
                    else -> stringResource(R.string.community_profile_empty)
                },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Retry appears only when nothing is loaded, because a failure after a successful load
            // leaves the old profile on screen.
            if (loadFailed && profile == null) {
                TextButton(
                    onClick = { reloadCount++ },
                    modifier = Modifier.align(Alignment.Start),
                ) {
                    Text(text = stringResource(R.string.community_profile_retry))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Edit sets editorOpen only, so the editor opens on section 0.
                OutlinedButton(
                    onClick = { editorOpen = true },
                    enabled = profile != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = stringResource(R.string.community_profile_edit))
                }
                OutlinedButton(
                    onClick = { previewOpen = true },
                    enabled = profile != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = stringResource(R.string.community_profile_preview))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This opens verification through the caller's callback and changes no state in
                // this card.
                OutlinedButton(
                    onClick = onOpenVerification,
                    enabled = profile != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = stringResource(R.string.community_verify_safety_number))
                }
                // Sets verificationOpen, which opens the editor on section 1; see initialSection
                // below.
                OutlinedButton(
                    onClick = { verificationOpen = true },
                    enabled = profile != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = stringResource(R.string.community_edit_verification))
                }
            }
        }
    }

    // The preview shows the profile as it is stored and keeps the default unsaved = false; closing
    // it only clears previewOpen.
    profile?.takeIf { previewOpen }?.let { currentProfile ->
        CommunityProfilePreview(
            profile = currentProfile,
            onClose = { previewOpen = false },
        )
    }

    // Either flag opens the editor, and both are cleared together on close and on a successful
    // save.
    if (profile != null && (editorOpen || verificationOpen)) {
        CommunityProfileEditor(
            profile = profile!!,
            initialSection = verificationOpen,
            saving = editLocked,
            saveFailed = canSave,
            onClose = {
                if (!editLocked) {
                    // Both open flags and the failure flag are reset only when no save is running;
                    // while editLocked is true the close request is dropped.
                    editorOpen = false
                    verificationOpen = false
                    canSave = false
                }
            },
            onSave = { value ->
                if (editLocked) return@CommunityProfileEditor
                editLocked = true
                canSave = false
                scope.launch {
                    // The early return on editLocked and the immediate set to true stop a second
                    // tap from starting a parallel write before this coroutine runs.
                    try {
                        store.write(value)
                        // Reading back after the write makes the card show what the store holds
                        // instead of the draft value that was sent.
                        val persistedProfile: CommunityProfile? = store.read()
                        // A null read-back keeps the editor open with the failure flag set, the
                        // same outcome as a thrown exception.
                        if (persistedProfile != null) {
                            // Replacing profile also resets the editor's draft, because the editor
                            // remembers its draft keyed on this profile.
                            profile = persistedProfile
                            editorOpen = false
                            verificationOpen = false
                        } else {
                            canSave = true
                        }
                    } catch (cause: CancellationException) {
                        // Rethrown so that the save stops when the card's scope is cancelled; the
                        // finally block still clears editLocked.
                        throw cause
                    } catch (_: Exception) {
                        canSave = true
                    } finally {
                        // Runs on success, failure and cancellation, so the editor never stays
                        // locked after a save attempt ends.
                        editLocked = false
                    }
                }
            },
        )
    }
}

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
    if (saving.value) return
    scope.launch {
        if (saving.value || inFlight.value) return@launch
        saving.value = true
        saved.value = false
        // The store keeps what it accepts; a failed write reports failure.
        if (runCatching { store.write(value) }.isSuccess) {
            failed.value = false
            closed.value = true
        } else {
            failed.value = true
        }
        saving.value = false
        inFlight.value = false
    }
}

/**
 * Reading the state's value during composition subscribes the caller, so every draft change
 * recomposes the editor.
 */
private fun readEdited(edited: MutableState<CommunityProfile>): CommunityProfile = edited.value

private fun readSectionIndex(sectionIndex: MutableIntState): Int = sectionIndex.intValue

private fun readShowDiscard(showDiscard: MutableState<Boolean>): Boolean = showDiscard.value

/**
 * These setters and their readers simply wrap the dialog-visibility MutableState fields the editor
 * creates.
 */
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

/**
 * Edits a draft copy of profile and keeps the card's loaded profile untouched until onSave. The
 * saving flag disables the inputs and blocks closing, and saveFailed is shown in the body and in
 * the changes dialog.
 */
@Composable
private fun CommunityProfileEditor(
    profile: CommunityProfile,
    initialSection: Boolean,
    saving: Boolean,
    saveFailed: Boolean,
    onClose: () -> Unit,
    onSave: (CommunityProfile) -> Unit
) {
    // Keyed on profile, so after a successful save the card passes the read-back profile and the
    // draft restarts from it.
    val draft = remember(profile) { mutableStateOf(profile) }
    // Not keyed, so initialSection only matters on first composition; later changes to it do not
    // move the user between steps.
    val sectionIndex = remember { mutableIntStateOf(if (initialSection) 1 else 0) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    val showPreviewDialog = remember { mutableStateOf(false) }
    val showChangesDialog = remember { mutableStateOf(false) }
    // Passing the whole MutableState to the content lets child composables write the draft
    // directly, while this read drives isDirty and the diff.
    val edited = readEdited(draft)
    // The diff is computed against the loaded profile, not the previous keystroke.
    val changes = remember(profile, edited) { CommunityProfileChanges.between(profile, edited) }
    // Uses equals against the loaded profile, so undoing every edit by hand makes the draft clean
    // again.
    val isDirty = edited != profile
    // While saving this does nothing. Otherwise a dirty draft asks for discard confirmation, and a
    // clean one closes straight away.
    val requestClose = { if (!saving) { if (isDirty) setShowDiscard(showDiscardDialog, true) else onClose() } }
    // Example: after the name changes from "Ana" to "Anna", isDirty is true and Save is enabled
    // until a save starts.
    val canSave = isDirty && !saving

    // Dismissing by tapping outside or pressing back goes through requestClose, the same path as
    // Cancel, so unsaved edits cannot be dropped without confirmation.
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
            CommunityProfileEditorContent(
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
    // Passes isDirty as unsaved, so the preview heading tells the user whether it shows edits that
    // are not yet stored.
    if (readShowPreview(showPreviewDialog)) {
        CommunityProfilePreview(
            edited,
            isDirty,
            { setShowPreview(showPreviewDialog, false) }
        )
    }
    // Stays visible while the save runs; on success the card removes the whole editor, and on
    // failure saveFailed reaches this dialog.
    if (readShowChanges(showChangesDialog)) {
        // The restore callback rewrites one draft field from the loaded profile, and the save
        // callback sends whatever the draft holds at the moment of the tap.
        CommunityChangesDialog(
            profile,
            edited,
            saving,
            saveFailed,
            { field -> restoreField(draft, profile, field) },
            { setShowChanges(showChangesDialog, false) },
            { saveProfile(onSave, draft) }
        )
    }
    // Shown only by requestClose when the draft is dirty.
    if (readShowDiscard(showDiscardDialog)) {
        // Confirming hides this dialog first and then calls onClose, which the card ignores while
        // a save is running.
        AppAlertDialog(
            onDismissRequest = { setShowDiscard(showDiscardDialog, false) },
            title = { Text("Discard your unsaved profile edits?") },
            confirmButton = {
                TextButton(onClick = { confirmAndClose(onClose, showDiscardDialog) }) { Text("Discard") }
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
    // The 480 dp cap together with the scroll keeps the dialog body bounded when both steps'
    // content and the interest chips are tall.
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
            // The chips switch stepState between 0 and 1, and "Add detail" sets stepNotice, which
            // the editor passes in as the flag that shows its preview dialog.
            levelFilterChips(saving, stepState, stepNotice)
        }
        // Step 0 edits name, introduction and purpose, and any other index shows the priority
        // controls. Interests and messages below are shared by both steps.
        if (stepState.intValue == 0) {
            // An edit that breaks a rule is rejected whole, not trimmed. Example: pasting 45
            // characters into an empty field leaves it empty, and a tab character is refused.
            OutlinedTextField(
                value = profileState.value.name,
                onValueChange = { typed ->
                    if (
                        typed.length <= 40 &&
                            typed.none(Char::isISOControl)
                    ) {
                        // Each accepted keystroke replaces the draft with a copy, which recomputes
                        // isDirty and the diff in the editor.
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
            // Same rule as the name field with a limit of 180. A newline is the only control
            // character allowed, so line breaks are kept but tabs are refused.
            OutlinedTextField(
                value = profileState.value.introduction,
                onValueChange = { typed ->
                    if (
                        typed.length <= 180 &&
                            typed.all { character -> !character.isISOControl() || character == '\n' }
                    ) {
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
                // Exactly one purpose can be selected, because each click replaces the single
                // purpose field.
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
            // Each control writes only its own priority field into a fresh copy of the draft. The
            // first label includes the currently chosen purpose.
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

        // The two format arguments are the current selection count and the fixed limit of five
        // used by interestChips below.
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
        // Only a warning: Save stays enabled whenever the draft is dirty, whatever this check
        // returns.
        if (CommunityProfileReview.needsInterest(profileState.value)) {
            Text(
                stringResource(R.string.comm_card_needs_interest),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (profileState.value.purpose == CommunityPurpose.RELATIONSHIPS) {
            Text(
                stringResource(R.string.comm_card_relationships_note),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Text(
            if (hasChanges) {
                // The count chooses the plural form and is also inserted into the text, so one
                // changed field reads in the singular form.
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
        // Set by the card when the write throws or the read-back returns no profile; it clears
        // when the next save starts.
        if (saveFailed) {
            Text(
                stringResource(R.string.comm_card_save_failed),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Index 0 and 1 match the step checks in CommunityProfileEditorContent. readOnly disables both
 * chips and the button during a save.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.levelFilterChips(
    readOnly: Boolean,
    level: MutableIntState,
    showDetails: MutableState<Boolean>
) {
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
    // Only raises showDetails; step and draft are left as they are.
    TextButton(onClick = { showDetails.value = true }, enabled = !readOnly) {
        Text("Add detail")
    }
}

@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.purposeChips(readOnly: Boolean, state: MutableState<CommunityProfile>) {
    CommunityPurpose.entries.forEach { purpose ->
        FilterChip(
            selected = state.value.purpose == purpose,
            onClick = { state.value = state.value.copy(purpose = purpose) },
            label = { Text(purpose.label) },
            enabled = !readOnly
        )
    }
}

/**
 * Draws one chip per CommunityInterest entry, and each click replaces the draft with the result of
 * CommunityProfileReview.toggleInterest.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.interestChips(readOnly: Boolean, state: MutableState<CommunityProfile>) {
    // Example: with five interests picked, the unpicked chips are disabled and the picked ones
    // stay enabled, so a slot has to be freed first.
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
    // The restored draft is compared again with the loaded profile, so restoring the last changed
    // field makes the draft clean.
    state.value = CommunityProfileChanges.restore(state.value, profile, field)
}

private fun saveProfile(onSave: (CommunityProfile) -> Unit, state: MutableState<CommunityProfile>) {
    // Reads the draft at call time, so the callback receives edits made after the changes dialog
    // was opened.
    onSave(state.value)
}

// Closes the confirmation and then runs the confirmed action.
private fun confirmAndClose(onConfirm: () -> Unit, showConfirm: MutableState<Boolean>) {
    // The dialog is hidden before the action runs, so it is already closed even if onConfirm
    // throws or recomposes the caller.
    showConfirm.value = false
    onConfirm()
}

/** Dialog previewing how the given community profile card reads, saved or not. */
@Composable
private fun CommunityProfilePreview(
    profile: CommunityProfile,
    unsaved: Boolean = false,
    onClose: () -> Unit,
) {
    // Has only a confirm button, and both it and dismissal call onClose; the preview never edits
    // the profile.
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.comm_card_done)) } },
        title = { Text(stringResource(R.string.comm_card_preview_title)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // unsaved picks the heading; the card keeps the false default and the editor
                // passes isDirty.
                Text(
                    stringResource(if (unsaved) R.string.comm_card_unsaved_preview else R.string.comm_card_saved_preview),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(R.string.comm_card_not_published_discovery_off),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Blank values, including whitespace only, fall back to placeholder strings so the
                // preview never shows an empty line.
                Text(
                    profile.name.ifBlank { stringResource(R.string.comm_card_no_name) },
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(profile.introduction.ifBlank { stringResource(R.string.comm_card_no_introduction) })
                Text(profile.purpose.label, style = MaterialTheme.typography.titleSmall)
                // Sorted by label so the order does not depend on how the interests were picked.
                // Example: Music and Art show as "Art · Music", and an empty set shows the
                // placeholder string.
                Text(
                    profile.interests.sortedBy { it.label }.joinToString(" · ") { it.label }
                        .ifBlank { stringResource(R.string.comm_card_no_interests) },
                )
                HorizontalDivider()
                Text(stringResource(R.string.comm_card_your_matching), style = MaterialTheme.typography.titleSmall)
                // Each string returned by the summary and by the hints becomes its own small text
                // line, in the order returned.
                CommunityProfileReview.preferenceSummary(profile).forEach {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                CommunityProfileReview.preparationHints(profile).forEach {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    stringResource(R.string.comm_card_preview_note),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
