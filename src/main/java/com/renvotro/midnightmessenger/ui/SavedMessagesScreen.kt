/*
 * The saved-messages library: bookmarks of text messages kept on this phone, searched, filtered by
 * collection and kind, sorted, organised (collection and private note), moved and removed in
 * batches with undo, and opened back in their chat, quoted or forwarded.
 */
package com.renvotro.midnightmessenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidSavedMessages
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.SavedCollection
import com.renvotro.midnightmessenger.data.SavedDetails
import com.renvotro.midnightmessenger.data.SavedLibraryFilter
import com.renvotro.midnightmessenger.data.SavedLibrarySort
import com.renvotro.midnightmessenger.data.SavedMessageItem
import com.renvotro.midnightmessenger.data.SavedMessageRef
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import kotlinx.coroutines.launch

/**
 * Labels is a short alias; its members (backIcon, searchText, retryText and the rest) are the
 * composable lambdas passed below as icons, field labels and button content.
 */
private val Labels = ComposableSingletonsSavedMessagesScreenKt

/**
 * The library. [onOpenConversation] opens a bookmark's chat, with a quoted reply to review when
 * one is asked for; [onForward] starts a new message carrying the text.
 */
@Composable
fun SavedMessagesScreen(
    onBack: () -> Unit,
    onOpenConversation: (String, MessageDraftOffer?) -> Unit,
    onForward: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The repository is fetched with the application context, and remember(context) fetches it
    // again only when the context changes.
    val savedRepository = remember(context) { AndroidSavedMessages.get(context.applicationContext) }
    // The inbox repository reads the encrypted inbox through its DAO and cipher;
    // savedMessagesObserve uses it to turn saved entries into rows.
    val inbox = remember(context) {
        UnifiedConversationRepository(EncryptedInboxDatabase.get(context.applicationContext).inboxDao(), AndroidInboxCipher())
    }
    // The repository state carries the saved entries, the per-bookmark details, and the ready and
    // failed flags read throughout this screen.
    val state = savedRepository.state.collectAsState()
    // These rows are every saved message the observer could resolve; the list shows the filtered
    // subset, shown.
    val rows = remember { mutableStateOf<List<SavedMessageItem>>(emptyList()) }
    val rowsEntries = remember { mutableStateOf<Map<SavedMessageRef, Long>>(emptyMap()) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val collection = remember { mutableStateOf<SavedCollection?>(null) }
    val filter = remember { mutableStateOf(SavedLibraryFilter.ALL) }
    val sort = remember { mutableStateOf(SavedLibrarySort.SAVED_NEWEST) }
    // shown is the searched, filtered and sorted subset of rows. Both the list and "select shown"
    // read from it.
    var shown by remember { mutableStateOf<List<SavedMessageItem>>(emptyList()) }
    val selecting = remember { mutableStateOf(false) }
    val selection = remember { mutableStateOf<Set<SavedMessageRef>>(emptySet()) }
    // A non-null selectedRef opens SavedItemDialog, a non-null removalReview opens the removal
    // confirmation, and a non-null moving opens the move dialog.
    val selectedRef = remember { mutableStateOf<SavedMessageRef?>(null) }
    val removing = remember { mutableStateOf(false) }
    val removalReview = remember { mutableStateOf<Set<SavedMessageRef>?>(null) }
    var moving by remember { mutableStateOf<Set<SavedMessageRef>?>(null) }

    // Rows follow the saved entries; a change in entries re-observes them.
    LaunchedEffect(state.value.entries) {
        // Loading and failed are reset before each observation, so the progress bar shows again
        // and an old error does not linger over a new set of entries.
        loading.value = true
        failed.value = false
        savedMessagesObserve(inbox, state, rows, rowsEntries, loading, failed)
    }
    // The query and the three chip choices are bundled into one value, so a change to any of them
    // reruns the search effect below.
    val options = SavedViewOptions(query, collection.value, filter.value, sort.value)
    // Details are keys too because the collection and note live in SavedDetails. Moving or editing
    // a bookmark therefore refreshes the list without reloading rows.
    LaunchedEffect(rows.value, state.value.details, options) {
        shown = savedMessagesSearch(rows, state, options, collection, filter, sort)
    }
    // The first back press only leaves selection mode and empties the selection; the screen closes
    // on a later press.
    BackHandler {
        when {
            selecting.value -> { selecting.value = false; selection.value = emptySet() }
            else -> onBack()
        }
    }

    // The dismiss request repeats the BackHandler rule, so either route out of the dialog leaves
    // selection mode before leaving the screen.
    Dialog(onDismissRequest = { if (selecting.value) { selecting.value = false; selection.value = emptySet() } else onBack() }, properties = DialogProperties(usePlatformDefaultWidth = false, securePolicy = appSecurePolicy())) {
        ProtectDialogWindow()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The top-bar arrow calls onBack directly, even in selection mode, unlike
                        // system back.
                        IconButton(onClick = onBack, content = Labels.backIcon)
                        Text(stringResource(R.string.chat_saved_title), style = MaterialTheme.typography.titleLarge)
                    }
                    // Each keystroke updates query, which changes options and reruns the search.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        singleLine = true,
                        label = Labels.searchText,
                        placeholder = Labels.searchHintText,
                        trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }, content = Labels.clearSearchIcon) },
                    )
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The "all" chip stands for a null collection. Every SavedCollection entry
                        // gets its own chip, and only one of them is selected at a time.
                        FilterChip(selected = collection.value == null, onClick = { collection.value = null }, label = Labels.allCollectionsText)
                        SavedCollection.entries.forEach { option ->
                            FilterChip(selected = collection.value == option, onClick = { collection.value = option }, label = { Text(option.displayLabel()) })
                        }
                    }
                    // Filter and sort chips share one scrolling row, but each group keeps its own
                    // single choice.
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        SavedLibraryFilter.entries.forEach { option ->
                            FilterChip(selected = filter.value == option, onClick = { filter.value = option }, label = { Text(option.label) })
                        }
                        SavedLibrarySort.entries.forEach { option ->
                            FilterChip(selected = sort.value == option, onClick = { sort.value = option }, label = { Text(option.label) })
                        }
                    }
                    if (selecting.value) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // This replaces the whole selection with the refs now visible.
                            // Anything selected earlier that the current filter hides is dropped.
                            TextButton(onClick = { selection.value = shown.map { it.ref }.toSet() }, content = Labels.selectShownText)
                            // moving takes a snapshot of the selection at the moment of the tap;
                            // the move dialog works on that set.
                            TextButton(enabled = selection.value.isNotEmpty(), onClick = { moving = selection.value }, content = Labels.moveToText)
                            // Removal stays disabled while a batch is running, so a second batch
                            // cannot start on top of it.
                            TextButton(enabled = selection.value.isNotEmpty() && !removing.value, onClick = { removalReview.value = selection.value }, content = Labels.removeBookmarksText)
                            TextButton(onClick = { selecting.value = false; selection.value = emptySet() }, content = Labels.doneText)
                        }
                    }
                    if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The error row appears for either a failed row observation on this screen or
                    // a failed repository load.
                    if (failed.value || state.value.failed) {
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.chat_saved_load_failed), Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                            // Retry asks the repository to load again and hides the local error at
                            // once.
                            TextButton(onClick = { savedRepository.retryLoad(); failed.value = false }, content = Labels.retryText)
                        }
                    }
                    // weight(1f) gives the list whatever height the header, search field and chips
                    // leave.
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        // Keys built as conversationId/messageId keep each row's identity when the
                        // filter or sort reorders shown.
                        items(
                            shown.size,
                            key = SavedMessagesItemKey({ (it as SavedMessageItem).ref.conversationId + "/" + it.ref.messageId }, shown),
                            contentType = SavedMessagesItemContentType({ "saved" }, shown),
                        ) { index ->
                            SavedMessageItemRow(shown, index, selecting, selection, selectedRef, removing, state)
                        }
                        // This waits until loading ends, so the empty text does not flash while
                        // rows are still arriving; an empty rows list picks the "nothing saved"
                        // string.
                        if (!loading.value && shown.isEmpty()) {
                            // With messages saved, nothing shown means nothing matched.
                            item(key = "empty") { Text(stringResource(if (rows.value.isEmpty()) R.string.chat_saved_empty else R.string.sigb_search_nothing), Modifier.padding(20.dp)) }
                        }
                    }
                }
                // The snackbar host sits at the bottom of the Box over the list; the undo and
                // "moved" snackbars appear here.
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
            }
        }
    }

    // These dialogs are composed after the main dialog, so they open on top of it.
    selectedRef.value?.let { ref ->
        val item = shown.firstOrNull { it.ref == ref } ?: rows.value.firstOrNull { it.ref == ref }
        if (item == null) {
            // When the bookmark is gone entirely, selectedRef is cleared in an effect rather than
            // during composition.
            LaunchedEffect(ref) { selectedRef.value = null }
        } else {
            // onSave hands the current state to edit and returns the Deferred that the dialog
            // awaits. Open-chat and forward clear selectedRef first, so the dialog closes before
            // navigating.
            SavedItemDialog(
                item = item,
                details = state.value.details[ref] ?: SavedDetails(),
                onSave = { details ->
                    savedRepository.edit(ref, details, state.value)
                },
                onClose = { selectedRef.value = null },
                onOpenChat = { offer -> selectedRef.value = null; onOpenConversation(ref.conversationId, offer) },
                onForward = { text -> selectedRef.value = null; onForward(text) },
            )
        }
    }
    // While a removal runs, the confirmation ignores outside dismissal and its confirm button is
    // disabled.
    removalReview.value?.let { refs ->
        AppAlertDialog(
            onDismissRequest = { if (!removing.value) removalReview.value = null },
            text = Labels.removeBodyText,
            confirmButton = {
                TextButton(enabled = !removing.value, onClick = {
                    removing.value = true
                    scope.launch {
                        // The batch result goes to undoRemoval together with the review,
                        // selection, selecting and removing states. Nothing else here sets
                        // removing back to false, so the dialog stays locked until that call does.
                        snackbar.undoRemoval(savedRepository.removeBatch(refs), context, savedRepository, removalReview, selection, selecting, removing)
                    }
                }, content = Labels.removeBookmarksText)
            },
            dismissButton = { TextButton(onClick = { removalReview.value = null }, content = Labels.cancelLabelText) },
        )
    }
    // The move dialog opens on the current collection filter, or UNSORTED under "all". A
    // successful move empties the selection, leaves selection mode and shows a snackbar.
    moving?.let { refs ->
        SavedCollectionMoveDialog(
            references = refs,
            initialDestination = collection.value ?: SavedCollection.UNSORTED,
            repository = savedRepository,
            onClose = { moving = null },
            onMoved = {
                moving = null
                selection.value = emptySet()
                selecting.value = false
                scope.launch { snackbar.showMovedSnackbar(context) }
            },
        )
    }
}

/**
 * One bookmark opened: its text, where it lives, and what can be done — open the chat, reply with
 * a quote, forward, or organise it (collection and a private note, kept only on this phone).
 * Leaving with unsaved organise changes asks first; a save that meets a newer change offers the
 * current version or the draft.
 */
@Composable
internal fun SavedItemDialog(
    item: SavedMessageItem,
    details: SavedDetails,
    onSave: (SavedDetails) -> kotlinx.coroutines.Deferred<com.renvotro.midnightmessenger.data.SavedEdit>,
    onClose: () -> Unit,
    onOpenChat: (MessageDraftOffer?) -> Unit,
    onForward: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both original and draft are keyed on details. A new details value from the repository resets
    // both of them and discards any unsaved draft.
    val original = remember(details) { mutableStateOf(details) }
    val draft = remember(details) { mutableStateOf(details) }
    // busy is true while a save is awaited; it disables Save and makes closing do nothing.
    val busy = remember { mutableStateOf(false) }
    // conflict shows the three choices below, which settle a save that met a newer change.
    val conflict = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val discardReview = remember { mutableStateOf(false) }
    // Dismissal and Cancel both use this one action, so both follow the same unsaved-changes rule.
    val close = remember(onClose) { SavedDetailsEditorCloseAction(onClose, busy, draft, original, discardReview) }
    val message = item.message
    // Quote and forward offers exist only when the message itself is available; when they are
    // null, their buttons are hidden.
    val quote = message?.let { MessageDraftActions.quote(item.ref.conversationId, it) }
    val forward = message?.let { MessageDraftActions.forward(item.ref.conversationId, it) }
    AppAlertDialog(
        onDismissRequest = close,
        title = Labels.organizeTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A bookmark whose message cannot be read shows the "unavailable" string in place
                // of its body.
                Text(message?.body ?: stringResource(R.string.chat_saved_message_unavailable), style = MaterialTheme.typography.bodyMedium)
                Text(item.label, style = MaterialTheme.typography.labelMedium)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips change only the draft; nothing is stored until Save.
                    SavedCollection.entries.forEach { option ->
                        FilterChip(
                            selected = draft.value.collection == option,
                            onClick = { draft.value = draft.value.copy(collection = option) },
                            label = { Text(option.displayLabel()) },
                        )
                    }
                }
                Row(content = Labels.collectionNoteText)
                // The note is cut to 500 characters. Pasting 620 characters keeps the first 500.
                OutlinedTextField(draft.value.note, { draft.value = draft.value.copy(note = it.take(500)) }, label = Labels.privateNoteText)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (conflict.value) {
                    Labels.currentTitleText()
                    Row {
                        // "Use saved" puts the original back into the draft, "keep draft" only
                        // hides the choices, and "review current" also clears the error text.
                        TextButton(onClick = { draft.value = original.value; conflict.value = false }, content = Labels.useSavedText)
                        TextButton(onClick = { conflict.value = false }, content = Labels.keepDraftText)
                        TextButton(onClick = { error.value = null; conflict.value = false }, content = Labels.reviewCurrentText)
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Open chat passes no offer; the quote button passes the prepared quote for
                    // review in the chat.
                    TextButton(onClick = { onOpenChat(null) }, content = Labels.openChatText)
                    if (quote != null) TextButton(onClick = { onOpenChat(quote) }, content = Labels.replyQuoteText)
                    // Forwarding passes only the message text.
                    if (forward != null) TextButton(onClick = { onForward(forward.text) }, content = Labels.newForwardTitleText)
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && draft.value != original.value, onClick = {
                busy.value = true
                scope.launch { savedDetailsEditorAwait(onSave(draft.value), onClose, context, conflict, error, busy) }
            }) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = { TextButton(onClick = close, content = Labels.cancelText) },
    )
    // Confirming the discard calls onClose directly, so it skips the unsaved-changes check that
    // led here.
    if (discardReview.value) {
        AppAlertDialog(
            onDismissRequest = { discardReview.value = false },
            title = Labels.discardTitleText,
            text = Labels.discardBodyText,
            confirmButton = { TextButton(onClick = { discardReview.value = false; onClose() }, content = Labels.discardText) },
            dismissButton = { TextButton(onClick = { discardReview.value = false }, content = Labels.keepEditingText) },
        )
    }
}

/** Closes the organiser, asking first when the draft differs from what was saved. */
internal fun closeEditor(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    draft: MutableState<SavedDetails>,
    original: MutableState<SavedDetails>,
    discardReview: MutableState<Boolean>,
) {
    // While a save is awaited, closing is ignored, so the dialog is not torn down mid-save.
    if (busy.value) return
    // For example, an original note "" and a draft note "pay rent" differ, so discardReview opens;
    // equal values close at once.
    if (draft.value != original.value) discardReview.value = true else onClose()
}

/** Adds [ref] to the selection, or takes it out when already there. */
internal fun MutableState<Set<SavedMessageRef>>.toggleSelection(ref: SavedMessageRef) {
    // Toggling b in {a, b} gives {a}, and toggling c gives {a, b, c}. A new set is assigned each
    // time, so observers of the state see the change.
    value = if (ref in value) value - ref else value + ref
}

/**
 * The extension and this plain function both compile to toggleSelection(MutableState,
 * SavedMessageRef), so one of them needs a distinct JVM name.
 */
@JvmName("toggleSelectionOf")
internal fun toggleSelection(selection: MutableState<Set<SavedMessageRef>>, ref: SavedMessageRef) = selection.toggleSelection(ref)

/** The collection's name as shown on a bookmark. */
@Composable
internal fun SavedCollection.displayLabel(): String = label

/**
 * The bookmark toggle in a message's details: saves the message on this phone, or removes the
 * bookmark, reporting the library limit or a failed change.
 */
@Composable
internal fun SavedMessageToggle(ref: SavedMessageRef) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This uses the same repository lookup as the library screen, so the toggle reads the same
    // saved state.
    val repository = remember(context) { AndroidSavedMessages.get(context.applicationContext) }
    val state by repository.state.collectAsState()
    val feedback = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // saved is derived from the entries on every recomposition, so the button label follows
    // changes made elsewhere.
    val saved = ref in state.entries
    Column {
        // The button waits until the repository is ready and stays disabled while a change is in
        // flight.
        TextButton(enabled = state.ready && !busy.value, onClick = {
            busy.value = true
            scope.launch { savedMessageToggleAwait(repository.setSaved(ref, !saved), context, feedback, busy) }
        }) {
            // The label offers removal when the message is already saved and saving otherwise.
            Text(stringResource(if (saved) R.string.chat_saved_remove_bookmark else R.string.chat_saved_save_bookmark))
        }
        // Feedback, such as the library limit or a failed change, shows as small text under the
        // button.
        feedback.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
