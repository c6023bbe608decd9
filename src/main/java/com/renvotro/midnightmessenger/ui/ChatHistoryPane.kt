/*
 * Shows one conversation's message history from a MessageHistorySession and lets the user search
 * it, select messages, delete or retract them, and open details, cleanup and MMS media dialogs.
 * The session's state supplies a window of messages with the newest at index 0. While searching, a
 * HistorySearch runs off the main thread, and its result is shown only while it still matches the
 * current messages, filter and saved ids. Two list states are kept: one for the full history
 * (following the newest message, paging and jumps) and one for search results. Dialogs open from
 * the state variables below, and actionBusy keeps delete, retract and selection changes from
 * overlapping with a lifecycle call that is still running.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.carrier.MmsMediaReference
import com.renvotro.midnightmessenger.data.AndroidMessageLifecycle
import com.renvotro.midnightmessenger.data.MessageRemovalResult
import com.renvotro.midnightmessenger.data.AndroidSavedMessages
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MessageHistorySession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renvotro.midnightmessenger.data.MessageLifecyclePolicy
import com.renvotro.midnightmessenger.data.MessageSelection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import java.text.DateFormat
import java.util.Date
import androidx.compose.runtime.key
import com.renvotro.midnightmessenger.data.SavedMessageRef
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.PersistableBundle
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Color
import com.renvotro.midnightmessenger.data.MessageHistoryState

/**
 * Conversation history for one thread, with in-thread search, message selection and the
 * per-message details, delete and media dialogs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatHistoryPane(
    history: MessageHistorySession,
    conversationId: String,
    searching: Boolean,
    onCloseSearch: () -> Unit,
    canReuse: Boolean,
    onReuse: (String) -> Unit,
    onAiReply: (String) -> Unit,
    onQuote: (MessageDraftOffer) -> Unit,
    onForward: (String) -> Unit,
    onOpenSearch: () -> Unit,
    modifier: Modifier = Modifier,
    selectionRequest: Int = 0,
    localAttachmentContent: (@Composable (String) -> Unit)? = null,
) {
    // Every derived value below reads from state.window.messages, so each new emission from the
    // session recomputes the rows, the search validity check and the details lookup.
    val state by history.state.collectAsStateWithLifecycle()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The application context is passed to stores and lifecycle calls that may outlive this
    // composition, while the local context is only used to resolve notice strings.
    val appContext = LocalContext.current.applicationContext
    val context: Context = LocalContext.current
    // Remembered per context so the store lookup is not repeated on every recomposition.
    val savedStore = remember(appContext) { AndroidSavedMessages.get(appContext) }
    val savedState by savedStore.state.collectAsStateWithLifecycle()
    // The flow is remembered per conversation so a recomposition does not create a new query flow
    // and restart its collection. Switching threads builds a fresh one.
    val pendingRemovalFlow = remember(appContext, conversationId) {
        EncryptedInboxDatabase.get(appContext)
            .inboxDao()
            .observePendingMessageRemovalCount(conversationId)
    }
    // Starting at 0 keeps the cleanup banner hidden until the first count arrives.
    val pendingRemovals by pendingRemovalFlow.collectAsStateWithLifecycle(initialValue = 0)
    // Saved entries are keyed by conversation and message. This keeps only this thread's message
    // ids: entries (c1,m1), (c2,m2), (c1,m3) with conversationId c1 give {m1, m3}.
    val conversationSavedIds = remember(savedState.entries, conversationId) {
        savedState.entries.keys
            .filter { it.conversationId == conversationId }
            .map { it.messageId }
            .toSet()
    }
    // The search fields are keyed on conversationId, so switching threads starts with an empty
    // query and default filters.
    var searchQuery by remember(conversationId) { mutableStateOf("") }
    var searchDirection by remember(conversationId) { mutableStateOf(HistoryDirection.ALL) }
    // A new engine is created whenever search opens or closes or the thread changes, so every
    // search session starts fresh.
    val searchEngine = remember(searching, conversationId) { HistorySearch() }
    var searchContent by remember(conversationId) { mutableStateOf(HistoryContent.ALL) }
    var showSearchFilters by remember(conversationId) { mutableStateOf(false) }
    var savedOnly by remember(conversationId) { mutableStateOf(false) }
    var searchPeriod by remember(conversationId) { mutableStateOf(HistoryPeriod.ANY) }
    // The period filter applies only while searching. Outside search the range is always computed
    // for ANY.
    val dateRange = rememberHistoryDateRange(
        if (searching) searchPeriod else HistoryPeriod.ANY,
    )
    // The filter is rebuilt on every recomposition and used as an effect key and in comparisons,
    // so its equality decides when a new search runs. The query is normalized here, so the
    // debounce check compares normalized text.
    val searchFilter = HistorySearchFilter(
        query = HistorySearch.normalize(searchQuery),
        direction = searchDirection,
        content = searchContent,
        savedOnly = savedOnly,
        dateRange = dateRange,
    )
    var searchResult by remember(conversationId) { mutableStateOf<HistorySearchResult?>(null) }
    // A stored result is used only if isCurrent confirms it was computed from these messages, this
    // filter and these saved ids. A saved-only filter also needs the saved store to be ready and
    // not failed. Otherwise matchesSearch is null and stale rows are never shown.
    val matchesSearch = searchResult?.takeIf { result ->
        result.isCurrent(state.window.messages, searchFilter, conversationSavedIds) &&
            (!savedOnly || (savedState.ready && !savedState.failed))
    }
    // True from the moment any search input changes until the matching result is stored. It drives
    // the "searching" status, hides match navigation and is passed to the boundary row.
    val searchPending = searching && matchesSearch == null
    // A non-null id opens the details dialog for that message.
    var selectedId by remember(conversationId) { mutableStateOf<String?>(null) }
    // A non-null message opens the single-message delete dialog.
    var deleteTarget by remember(conversationId) { mutableStateOf<DisplayMessage?>(null) }
    // The multi-selection. Its order follows the order of taps, and it is copied into
    // batchDeleteTargets when a batch delete is confirmed.
    var selectedMessages by remember(conversationId) { mutableStateOf(emptyList<DisplayMessage>()) }
    var batchDeleteTargets by remember(conversationId) { mutableStateOf<List<DisplayMessage>?>(null) }
    var selecting by remember(conversationId) { mutableStateOf(false) }
    // A set gives quick membership checks for every row's selected flag and for toggling a tap.
    val selectedMessageIds = remember(selectedMessages) { selectedMessages.map { it.id }.toSet() }
    val cleanupIssues by AndroidMessageLifecycle.cleanupIssues.collectAsStateWithLifecycle()
    var showCleanupDetails by remember(conversationId) { mutableStateOf(false) }
    var actionBusy by remember(conversationId) { mutableStateOf(false) }
    var actionNotice by remember(conversationId) { mutableStateOf<String?>(null) }
    // A non-null reference opens the MMS media dialog.
    var mediaReference by remember { mutableStateOf<MmsMediaReference?>(null) }
    // Yields a thread id only for ids of the form carrier:<positive number>. "carrier:42" gives 42
    // and "carrier:0" gives null. "42" also parses after removePrefix but fails the startsWith
    // check, so it gives null.
    val carrierThreadId = remember(conversationId) {
        conversationId.removePrefix("carrier:").toLongOrNull()
            ?.takeIf { conversationId.startsWith("carrier:") && it > 0L }
    }
    // Shared clock passed to rows and the details dialog for relative times. It only ticks while
    // sends are pending.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Recomputed only when the window changes. An outgoing message counts as pending in the QUEUED
    // or SENDING delivery states.
    val hasPendingOutgoing = remember(state.window.messages) {
        state.window.messages.any {
            it.outgoing && (it.deliveryState == "QUEUED" || it.deliveryState == "SENDING")
        }
    }

    // While outgoing messages are queued or sending, keep the relative delivery times fresh.
    LaunchedEffect(hasPendingOutgoing, lifecycle) {
        // Refreshed once on every key change so times are current even when no ticking follows.
        now = System.currentTimeMillis()
        if (hasPendingOutgoing) {
            // Ticking suspends while the lifecycle is below STARTED and resumes on return. The
            // whole loop is cancelled when hasPendingOutgoing changes.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(1_000L)
                    now = System.currentTimeMillis()
                }
            }
        }
    }

    // Saved ids act as a key only under a saved-only filter, so saving or unsaving a message
    // reruns the search just when the result depends on it. Any key change cancels a search still
    // in flight.
    LaunchedEffect(
        searching,
        searchFilter,
        state.window.messages,
        if (savedOnly) conversationSavedIds else emptySet(),
    ) {
        // Closing search clears every search field and the result, so reopening starts blank. No
        // search runs while it is closed.
        if (!searching) {
            searchQuery = ""
            searchDirection = HistoryDirection.ALL
            searchContent = HistoryContent.ALL
            savedOnly = false
            searchPeriod = HistoryPeriod.ANY
            showSearchFilters = false
            searchResult = null
            return@LaunchedEffect
        }
        // Inputs are captured before the delay and the background hop so the stored result names
        // exactly what it was computed from.
        val messages = state.window.messages
        val saved = conversationSavedIds
        // Only a changed, non-empty query waits. Chip changes and new messages search at once.
        // Because a key change cancels this effect, each keystroke within 150 ms restarts the
        // wait.
        if (searchFilter.query.isNotEmpty() && searchFilter.query != searchResult?.filter?.query) {
            // Debounce typing before running a new text search.
            delay(150)
        }
        // Scoring runs on the Default dispatcher to keep large histories off the main thread.
        val scored = withContext(Dispatchers.Default) {
            searchEngine.search(messages, searchFilter.query, searchFilter.direction, searchFilter.content, searchFilter.savedOnly, saved, searchFilter.dateRange)
        }
        // The result keeps its inputs so isCurrent can later reject it once the messages, filter
        // or saved ids move on.
        searchResult = HistorySearchResult(scored, messages, searchFilter, saved)
    }

    // Back closes search through the callback. The selection handler is added later, so while both
    // are enabled it receives back first.
    BackHandler(enabled = searching, onBack = onCloseSearch)

    // While a search is pending the list is empty rather than showing stale matches.
    val messages = if (searching) matchesSearch?.rows ?: emptyList() else state.window.messages

    // Separate list states keep the search scroll position from disturbing the history position,
    // and the other way round.
    val newestListState = rememberLazyListState()
    val searchListState = rememberLazyListState()
    var focusedMatchId by remember(conversationId) { mutableStateOf<String?>(null) }
    // A manual drag through the results clears the focused match so its highlight does not linger
    // on a row the user scrolled away from.
    val draggingResults by searchListState.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(draggingResults) {
        if (draggingResults) focusedMatchId = null
    }
    val historyListState = if (searching) searchListState else newestListState
    val scope = rememberCoroutineScope()

    // Ignored while an action runs. It hides the keyboard, closes any details dialog and clears
    // the notice before entering selection mode.
    fun startSelection() {
        if (actionBusy) return
        keyboardController?.hide()
        focusManager.clearFocus()
        selectedId = null
        actionNotice = null
        selecting = true
    }

    // Each new request value above 0 enters selection. The default 0 never does, and recomposing
    // with the same value does not repeat it.
    LaunchedEffect(selectionRequest) {
        if (selectionRequest > 0) startSelection()
    }

    // While an action is running, back is consumed but leaves the selection and any open batch
    // dialog untouched.
    BackHandler(enabled = selecting) {
        if (!actionBusy) {
            selecting = false
            selectedMessages = emptyList()
            batchDeleteTargets = null
        }
    }

    // pendingJump holds a message id to scroll to once search closes. followLatest tracks whether
    // the history should stay pinned to the newest message.
    var pendingJump by remember(conversationId) { mutableStateOf<String?>(null) }
    var followLatest by remember(conversationId) { mutableStateOf(true) }

    // Only moments when a scroll is in progress update followLatest. Ending a drag at index 0,
    // offset 0 pins the list again, and stopping at index 3 unpins it, so later arrivals do not
    // pull the view down.
    LaunchedEffect(newestListState) {
        snapshotFlow {
            Triple(
                newestListState.isScrollInProgress,
                newestListState.firstVisibleItemIndex,
                newestListState.firstVisibleItemScrollOffset,
            )
        }.collect { (scrolling, index, offset) ->
            if (scrolling) followLatest = index == 0 && offset == 0
        }
    }

    // A change in the first id signals a newly arrived message at index 0.
    val newestId = state.window.messages.firstOrNull()?.id
    LaunchedEffect(newestId, searching) {
        // The decision is delegated to HistoryNavigation with the follow flag, whether search or
        // selection is active, and whether a scroll is in progress. Keying on searching also
        // re-checks when search closes.
        if (state.window.messages.isNotEmpty() &&
            HistoryNavigation.shouldFollowLatest(
                followLatest,
                searching || selecting,
                newestListState.isScrollInProgress,
            )
        ) {
            newestListState.scrollToItem(0)
        }
    }

    // The paging helper is kept per session so its bookkeeping survives recompositions.
    val paging = remember(history) { HistoryScrollPaging() }
    // rememberUpdatedState lets the long-lived collector below read the latest state and the
    // paging permission without restarting.
    val pagingState = rememberUpdatedState(state)
    val allowPaging = rememberUpdatedState(!searching && !selecting)
    val draggingHistory by newestListState.interactionSource.collectIsDraggedAsState()
    // The collector reports scroll activity, the highest visible index (the oldest row on screen,
    // or -1 when nothing is laid out) and drag state. It forwards them to paging only outside
    // search and selection.
    LaunchedEffect(newestListState, history) {
        snapshotFlow {
            Triple(
                newestListState.isScrollInProgress,
                newestListState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1,
                draggingHistory,
            )
        }.collect(HistoryPagingCollector(paging, history, pagingState, allowPaging))
    }

    // After search closes, this scrolls the full history to the message chosen in the details
    // dialog. The target is cleared after one try, so a message missing from the window causes no
    // scroll.
    LaunchedEffect(searching, pendingJump, state.window.messages) {
        val target = pendingJump
        if (!searching && target != null) {
            val index = state.window.messages.indexOfFirst { it.id == target }
            if (index >= 0) newestListState.scrollToItem(index)
            pendingJump = null
        }
    }

    // Any filter change drops the focused match and returns the results to index 0, the newest
    // match.
    LaunchedEffect(searchFilter) {
        focusedMatchId = null
        if (searching) searchListState.scrollToItem(0)
    }

    // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel.
    val showJumpToLatest by remember {
        derivedStateOf {
            newestListState.firstVisibleItemIndex > 0 || newestListState.firstVisibleItemScrollOffset > 0
        }
    }

    Column(modifier) {
        if (selecting) {
            // Cancel clears the selection. Delete copies the current selection into
            // batchDeleteTargets, which opens the batch dialog.
            MessageSelectionBar(
                selectedMessages.size,
                actionBusy,
                {
                    selecting = false
                    selectedMessages = emptyList()
                },
                { batchDeleteTargets = selectedMessages.toList() },
            )
        } else if (!searching) {
            // Shown only outside search and selection. The second argument tells the bar whether
            // this is a carrier thread.
            MessageHistoryActions(
                false,
                conversationId.startsWith("carrier:"),
                { if (searching) onCloseSearch() else onOpenSearch() },
                ::startSelection,
            )
        }
        // A hint is shown in selection mode until the first message is picked.
        if (selecting && selectedMessages.isEmpty()) {
            Text(
                stringResource(R.string.main_history_tap_to_select),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Appears while this thread still has message removals pending in the inbox database.
        if (pendingRemovals > 0) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.main_history_finishing_cleanup),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { showCleanupDetails = true }) {
                    Text(stringResource(R.string.main_history_cleanup_details))
                }
            }
        }
        // Notices from failed actions or a cleanup retry stay until dismissed or replaced.
        actionNotice?.let { notice ->
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    notice,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                IconButton(onClick = { actionNotice = null }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        }
        if (searching) {
            // The query is capped at 200 characters. The search field needs no submit, since the
            // effect reruns on each change, so the IME search action only dismisses the keyboard.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it.take(200) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                placeholder = { Text(stringResource(R.string.main_history_search_hint)) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    IconButton(onClick = onCloseSearch) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    },
                ),
                singleLine = true,
            )
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Hiding the keyboard when toggling gives the filter chips room on screen.
                TextButton(
                    onClick = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                        showSearchFilters = !showSearchFilters
                    },
                ) {
                    Text(
                        if (showSearchFilters) {
                            stringResource(R.string.main_history_hide_filters)
                        } else {
                            stringResource(R.string.main_history_filters)
                        },
                    )
                }
                if (searchQuery.isNotEmpty()) {
                    TextButton(onClick = { searchQuery = "" }) {
                        Text(stringResource(R.string.main_history_clear_query))
                    }
                }
            }
            if (showSearchFilters) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per direction value, exactly one selected.
                    HistoryDirection.entries.forEach { option ->
                        FilterChip(
                            selected = searchDirection == option,
                            onClick = { searchDirection = option },
                            label = { Text(option.label) },
                        )
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Content chips work the same way. The saved-only chip below stays disabled
                    // until the saved store is ready and has not failed.
                    HistoryContent.entries.forEach { option ->
                        FilterChip(
                            selected = searchContent == option,
                            onClick = { searchContent = option },
                            label = { Text(option.label) },
                        )
                    }
                    FilterChip(
                        selected = savedOnly,
                        onClick = { savedOnly = !savedOnly },
                        label = { Text(stringResource(R.string.main_history_saved_only)) },
                        enabled = savedState.ready && !savedState.failed,
                    )
                }
                // The date chips set searchPeriod, which feeds dateRange above.
                HistoryDateChips(searchPeriod) { searchPeriod = it }
            } else if (
                searchFilter.direction != HistoryDirection.ALL ||
                searchFilter.content != HistoryContent.ALL ||
                searchFilter.savedOnly ||
                searchFilter.dateRange != null
            ) {
                // With the filter panel collapsed, a one-line summary keeps non-query filters
                // visible so an empty result is not mistaken for no matches.
                Text(
                    HistoryResultNavigation.filterSummary(searchFilter),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Order matters. An unavailable saved store outranks "searching", and otherwise
                // the text shows matches against the loaded window: 3 matches among 40 loaded rows
                // gives the arguments 3 and 40.
                val status = when {
                    savedOnly && (!savedState.ready || savedState.failed) ->
                        stringResource(R.string.main_history_saved_unavailable)
                    searchPending -> stringResource(R.string.main_history_searching)
                    else -> stringResource(
                        R.string.main_history_matches,
                        messages.size,
                        state.window.messages.size,
                    )
                }
                Text(
                    status,
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Retry is offered only after a failure, not while the saved store is still
                // loading.
                if (savedOnly && savedState.failed) {
                    TextButton(onClick = { savedStore.retryLoad() }) {
                        Text(stringResource(R.string.main_history_retry))
                    }
                }
                // Shown when any field differs from the default filter. Resetting the fields
                // changes the filter key and reruns the search.
                if (searchFilter != HistorySearchFilter()) {
                    TextButton(
                        onClick = {
                            searchQuery = ""
                            searchDirection = HistoryDirection.ALL
                            searchContent = HistoryContent.ALL
                            savedOnly = false
                            searchPeriod = HistoryPeriod.ANY
                        },
                    ) {
                        Text(stringResource(R.string.main_history_clear_filters))
                    }
                }
            }
        }
        // Match navigation appears only for a current, non-empty result.
        if (searching && !searchPending && messages.isNotEmpty()) {
            HistoryMatchNavigation(
                messages,
                focusedMatchId,
                searchListState,
                showSearchFilters,
            ) { index ->
                keyboardController?.hide()
                focusManager.clearFocus()
                // getOrNull turns an out-of-range index into no focused match instead of a crash.
                focusedMatchId = messages.getOrNull(index)?.id
                scope.launch { searchListState.animateScrollToItem(index) }
            }
        }
        // When both errors are present, the local error text wins.
        if (state.localError || state.carrierError) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (state.localError) {
                        stringResource(R.string.main_history_local_error)
                    } else {
                        stringResource(R.string.main_history_carrier_error)
                    },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Retry is disabled while the session is busy.
                TextButton(onClick = { history.retry() }, enabled = !state.busy) {
                    Text(stringResource(R.string.main_history_retry))
                }
            }
        }
        // The list takes all the height left after the bars above.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // With reverseLayout, index 0 (the newest message) sits at the bottom, and
            // scrollToItem(0) means "show latest".
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = historyListState,
                contentPadding = PaddingValues(12.dp),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by message id, and Compose requires these keys to be unique
                // within the list.
                itemsIndexed(messages, key = { _, message -> message.id }) { _, message ->
                    HistoryMessageRow(
                        message = message,
                        now = now,
                        highlight = if (searching) searchFilter.query else "",
                        saved = message.id in conversationSavedIds,
                        selected = message.id in selectedMessageIds,
                        focused = message.id == focusedMatchId,
                        carrierThreadId = carrierThreadId,
                        localAttachmentContent = localAttachmentContent,
                        onClick = {
                            if (selecting) {
                                // In selection mode a tap toggles membership. Taps are ignored
                                // while an action runs.
                                if (!actionBusy) {
                                    selectedMessages = if (message.id in selectedMessageIds) {
                                        selectedMessages.filterNot { it.id == message.id }
                                    } else {
                                        selectedMessages + message
                                    }
                                }
                            } else {
                                // Outside selection a tap opens the details dialog for that
                                // message.
                                keyboardController?.hide()
                                focusManager.clearFocus()
                                selectedId = message.id
                            }
                        },
                        onOpenMedia = { reference -> mediaReference = reference },
                    )
                }
                // The boundary row is the last item, so in the reversed layout it sits above the
                // oldest loaded message.
                item(key = "history-boundary", contentType = "history-control") {
                    HistoryBoundaryRow(history, messages, searchPending, searching, state)
                }
            }
            // Shown only in normal history once the list has left the newest position. Pressing it
            // also re-enables following.
            if (showJumpToLatest && !searching) {
                FilledTonalButton(
                    onClick = {
                        followLatest = true
                        scope.launch { newestListState.animateScrollToItem(0) }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp),
                ) {
                    Text(stringResource(R.string.main_history_jump_latest))
                }
            }
        }
    }

    // The details message is looked up in the full window, not in the search rows. If the message
    // leaves the window, for example after a delete, the lookup is null and the dialog closes.
    val detailsMessage = remember(state.window.messages, selectedId) {
        selectedId?.let { id -> state.window.messages.firstOrNull { it.id == id } }
    }
    if (detailsMessage != null) {
        MessageDetailsDialog(
            detailsMessage,
            conversationId,
            now,
            canReuse,
            {
                // Reuse closes the dialog and hands the message text to the composer callback.
                selectedId = null
                onReuse(detailsMessage.body)
            },
            { selectedId = null },
            {
                // Retract holds actionBusy across the suspend call. On success it closes the
                // dialog and, when reuse is allowed, returns the text for editing. On failure it
                // leaves the dialog open with a notice.
                if (!actionBusy) {
                    scope.launch {
                        actionBusy = true
                        val retracted = runCatching {
                            AndroidMessageLifecycle.retryDraft(appContext, conversationId, detailsMessage)
                        }.getOrNull()
                        actionBusy = false
                        if (retracted != null) {
                            selectedId = null
                            if (canReuse) onReuse(retracted)
                        } else {
                            actionNotice = context.getString(R.string.main_history_action_failed)
                        }
                    }
                }
            },
            {
                // Delete closes details first, then opens the confirmation dialog for the same
                // message.
                selectedId = null
                deleteTarget = detailsMessage
            },
            {
                // Entering selection from details pre-selects this message instead of starting
                // empty.
                if (!actionBusy) {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    actionNotice = null
                    selectedMessages = listOf(detailsMessage)
                    selecting = true
                    selectedId = null
                }
            },
            actionBusy,
            {
                // The AI-reply, quote and forward actions all close the dialog before calling out.
                selectedId = null
                onAiReply(detailsMessage.body)
            },
            { offer ->
                selectedId = null
                onQuote(offer)
            },
            { text ->
                selectedId = null
                onForward(text)
            },
            if (searching) {
                {
                    // Jump is offered only during search. Clearing followLatest stops the
                    // newest-follow effect from scrolling to index 0 when searching turns false,
                    // so the pendingJump effect can scroll to the chosen message instead.
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    followLatest = false
                    pendingJump = detailsMessage.id
                    selectedId = null
                    onCloseSearch()
                }
            } else {
                null
            },
        )
    }

    deleteTarget?.let { target ->
        MessageDeleteDialog(
            target,
            actionBusy,
            { if (!actionBusy) deleteTarget = null },
            {
                // The dialog closes whether or not the delete succeeded. Failure is reported
                // through the notice row. Dismissal is ignored while busy.
                scope.launch {
                    actionBusy = true
                    val deleted = AndroidMessageLifecycle.delete(appContext, conversationId, target).await() != MessageRemovalResult.CHANGED
                    actionBusy = false
                    deleteTarget = null
                    if (!deleted) actionNotice = context.getString(R.string.main_history_action_failed)
                }
            },
        )
    }

    batchDeleteTargets?.let { targets ->
        MessageBatchDeleteDialog(
            targets,
            actionBusy,
            { if (!actionBusy) batchDeleteTargets = null },
            {
                // A batch delete also leaves selection mode and clears the selection regardless of
                // the outcome. Only failure adds a notice.
                scope.launch {
                    actionBusy = true
                    val deleted = AndroidMessageLifecycle.deleteBatch(appContext, conversationId, targets).await().changed == 0
                    actionBusy = false
                    batchDeleteTargets = null
                    selectedMessages = emptyList()
                    selecting = false
                    if (!deleted) actionNotice = context.getString(R.string.main_history_action_failed)
                }
            },
        )
    }

    if (showCleanupDetails) {
        // Retry starts cleanup again and shows a notice immediately.
        AppAlertDialog(
            onDismissRequest = { showCleanupDetails = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCleanupDetails = false
                        scope.launch { AndroidMessageLifecycle.sweep(appContext) }
                        actionNotice = context.getString(R.string.main_history_cleanup_retrying)
                    },
                ) {
                    Text(stringResource(R.string.main_history_retry))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCleanupDetails = false }) {
                    Text(stringResource(R.string.main_history_close))
                }
            },
            title = { Text(stringResource(R.string.main_history_cleanup_title)) },
            text = {
                val issue = cleanupIssues[conversationId]
                Text(
                    if (issue != null) {
                        // A recorded issue for this thread is shown in place of the generic
                        // pending-count text.
                        issue.explanation
                    } else {
                        stringResource(R.string.main_history_cleanup_pending, pendingRemovals)
                    },
                )
            },
        )
    }

    // Parts come from the loaded window by the id "carrier-mms:" plus the referenced message id.
    // If that message is not loaded, the dialog receives an empty part list.
    mediaReference?.let { reference ->
        val parts = state.window.messages
            .firstOrNull { it.id == "carrier-mms:" + reference.messageId }
            ?.mms
            ?.parts
            ?: emptyList()
        // The dialog gets the reference's thread, message and part ids. Closing it clears
        // mediaReference.
        MmsMediaDialog(
            reference.threadId,
            reference.messageId,
            parts,
            reference.part.id,
        ) { mediaReference = null }
    }
}

/*
 * Holds the pane's state access as one-line readers and writers over Compose MutableState holders,
 * and builds its actions on them. Actions that touch messages share a busy flag. The retry action
 * sets it before launching its coroutine and clears it in finally, and the selection actions
 * refuse to run while it is set. Selection, menu and open actions also hide the soft keyboard and
 * clear focus after updating state, so the input field does not stay active behind them.
 */
// State readers and writers for the chat history pane, the draft retry, the
// selection toggle and start, and a few menu and list handlers.

private fun readText(state: MutableState<String>): String = state.value

private fun readDirection(state: MutableState<HistoryDirection>): HistoryDirection = state.value

private fun readContent(state: MutableState<HistoryContent>): HistoryContent = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun readPeriod(state: MutableState<HistoryPeriod>): HistoryPeriod = state.value

private fun readSearchResult(state: MutableState<HistorySearchResult>): HistorySearchResult = state.value

private fun readSelectedId(state: MutableState<String?>): String? = state.value

private fun readMessage(state: MutableState<DisplayMessage?>): DisplayMessage? = state.value

private fun readSelection(state: MutableState<List<DisplayMessage>>): List<DisplayMessage> = state.value

private fun readMessageList(state: MutableState<List<DisplayMessage>>): List<DisplayMessage> = state.value

internal fun isSelecting(state: MutableState<Boolean>): Boolean = state.value

internal fun setSelecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPinned(state: MutableState<Boolean>): Boolean = state.value

private fun setPinned(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActionNotice(state: MutableState<String?>): String? = state.value

private fun readMediaReference(state: MutableState<MmsMediaReference?>): MmsMediaReference? = state.value

internal fun readTimestamp(state: MutableState<Long>): Long = state.value

internal fun setTimestamp(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readActiveId(state: MutableState<String?>): String? = state.value

internal fun setActionNotice(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setSelectedId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSelection(state: MutableState<List<DisplayMessage>>, value: List<DisplayMessage>) {
    state.value = value
}

private fun setDirection(state: MutableState<HistoryDirection>, value: HistoryDirection) {
    state.value = value
}

private fun setContent(state: MutableState<HistoryContent>, value: HistoryContent) {
    state.value = value
}

private fun setActiveId(state: MutableState<String?>, value: String?) {
    state.value = value
}

// Retries a failed draft; a returned recipient is handed to onReuse.
internal fun retry(
    canRetry: Boolean,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    context: Context?,
    conversationId: String,
    strings: Context,
    onReuse: (String) -> Unit,
    noticeState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    message: DisplayMessage
) {
    // Busy is checked and set before launching, so a second tap during a running retry does
    // nothing until the finally block clears the flag.
    if (isBusy(busyState) || !canRetry) return
    setBusy(busyState, true)
    scope.launch {
        try {
            // A null recipient means the draft could not be reused, so the user sees a
            // changed-message notice and onReuse is not called.
            val recipient = AndroidMessageLifecycle.retryDraft(context!!, conversationId, message)
            if (recipient == null) {
                setActionNotice(
                    noticeState,
                    strings.getString(
                        R.string.main_history_message_changed)
                )
            } else {
                // The selected id is cleared before onReuse runs, so the pane no longer points at
                // the retried message.
                setSelectedId(selectedIdState, null)
                onReuse(recipient)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine instead of showing
            // the open-failed notice.
            throw e
        } catch (e: Exception) {
            setActionNotice(
                noticeState,
                strings.getString(
                    R.string.main_history_open_failed)
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag cannot stay set
            // after the coroutine ends.
            setBusy(busyState, false)
        }
    }
}

private fun readDraftText(state: MutableState<String?>): String? = state.value

private fun isDetailsOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setDetailsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun toggleSelection(
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    busyState: MutableState<Boolean>,
    selectionState: MutableState<List<DisplayMessage>>,
    noticeState: MutableState<String?>,
    selectingState: MutableState<Boolean>,
    message: DisplayMessage
) {
    if (isBusy(busyState)) return
    // A message already in the selection always passes, so it can be removed even when the policy
    // would not allow deleting it now.
    val allowed = MessageLifecyclePolicy.canDelete(message) ||
        readSelection(selectionState).any { it.id == message.id }
    if (!allowed) {
        setActionNotice(
            noticeState,
            context.getString(
                R.string.main_history_in_progress)
        )
        return
    }
    // Selection mode turns on before the toggle result is known, so even a refused add at the
    // limit leaves the pane in selection mode.
    setSelecting(selectingState, true)
    val toggled = MessageSelection.toggle(readSelection(selectionState), message)
    // An unchanged selection at the limit means the message could not be added.
    if (toggled == readSelection(selectionState) &&
        readSelection(selectionState).size >= 100
    )
        setActionNotice(
            noticeState,
            context.getString(
                R.string.main_history_select_limit,
                100
            )
        )
    // The toggled list is stored even when unchanged. For example, with 100 messages selected and
    // a new one tapped, toggle returns an equal list, the limit notice is shown and the selection
    // stays at 100.
    setSelection(selectionState, toggled)
    keyboardController?.hide()
    focusManager.clearFocus()
}

private fun startSelection(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    busyState: MutableState<Boolean>,
    selectingState: MutableState<Boolean>,
    selectedIdState: MutableState<String?>,
    noticeState: MutableState<String?>
) {
    if (isBusy(busyState)) return
    setSelecting(selectingState, true)
    // Starting selection drops the single selected id and any notice, so neither stays visible in
    // selection mode.
    setSelectedId(selectedIdState, null)
    setActionNotice(noticeState, null)
    keyboardController?.hide()
    focusManager.clearFocus()
}

private fun toggleMenuAndHideKeyboard(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    menuOpenState: MutableState<Boolean>
) {
    // Flips the current value, so repeated calls alternate between open and closed.
    setMenuOpen(menuOpenState, !isMenuOpen(menuOpenState))
    keyboardController?.hide()
    focusManager.clearFocus()
}

private fun selectDirection(value: HistoryDirection, directionState: MutableState<HistoryDirection>) {
    setDirection(directionState, value)
}

private fun selectContent(value: HistoryContent, contentState: MutableState<HistoryContent>) {
    setContent(contentState, value)
}

private fun openMessage(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    messageList: List<DisplayMessage>,
    scope: CoroutineScope,
    activeIdState: MutableState<String?>,
    listState: LazyListState,
    index: Int
) {
    keyboardController?.hide()
    focusManager.clearFocus()
    // The index must be a valid position in messageList. The same index is passed to the scroll,
    // which assumes the lazy list's item positions match messageList.
    setActiveId(activeIdState, messageList[index].id)
    // The animated scroll suspends, so it runs in scope and this function returns before scrolling
    // finishes.
    scope.launch { listState.animateScrollToItem(index) }
}

/*
 * Shows a history label computed from the list's first visible index and the item count, and maps
 * epoch-millisecond timestamps to calendar days.
 */
@Composable
private fun LatestHistoryLabel(list: LazyListState, count: Int) {
    // Keyed on count, so a new count rebuilds the derived state; while scrolling, Text recomposes
    // only when the label actually changes.
    val label by remember(list, count) {
        derivedStateOf { HistoryNavigation.latestLabel(list.firstVisibleItemIndex, count) }
    }
    Text(label)
}

// Calendar day of a timestamp in the device's time zone.
internal fun dayKey(time: Long): LocalDate {
    return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()
}

// History message bubble: lays out the optional selection checkbox and the
// message surface, and builds the highlighted body text and time label.
@Composable
fun HistoryBubble(
    message: DisplayMessage,
    status: MessageStatus,
    query: String,
    threadId: Long?,
    saved: Boolean,
    onOpenMedia: (MmsMediaReference) -> Unit,
    localAttachments: (@Composable () -> Unit)?,
    onRetry: (() -> Unit)? = null,
    retryEnabled: Boolean = true,
    selecting: Boolean = false,
    selected: Boolean = false,
    onSelect: () -> Unit = {},
    onOpen: () -> Unit,
) {
    // Text and meta colours switch to the on-secondary-container colour while selected, so they
    // stay readable on the selected bubble's secondary-container background.
    val palette = MaterialTheme.colorScheme
    val textColor = if (selected) palette.onSecondaryContainer else palette.onSurfaceVariant
    val metaColor = if (selected) palette.onSecondaryContainer else palette.primary
    // The highlighted text is rebuilt only when the body, the query or either highlight colour
    // changes, so a theme switch also recolours existing highlights.
    val bodyText = remember(message.body, query, palette.primaryContainer, palette.onPrimaryContainer) {
        buildAnnotatedString {
            append(message.body)
            // Highlight up to 100 case-insensitive matches of the query.
            if (query.isNotEmpty()) {
                // Matches never overlap because the search resumes after each one; "aaa" searched
                // for "aa" highlights only the span 0 to 2.
                var searchFrom = 0
                var separatorHitLimit = 0
                // The post-increment lets the loop body run at most 100 times, for counts 0 to 99,
                // however many matches the body holds.
                while (separatorHitLimit++ < 100) {
                    // For the body "abcabc" and the query "ABC", this finds 0 and then 3, and the
                    // third search from 6 returns -1 and ends the loop.
                    val match = message.body.indexOf(query, searchFrom, ignoreCase = true)
                    if (match < 0) break
                    addStyle(
                        style = SpanStyle(
                            color = palette.onPrimaryContainer,
                            background = palette.primaryContainer,
                        ),
                        start = match,
                        end = match + query.length,
                    )
                    searchFrom = match + query.length
                }
            }
        }
    }
    // The label is cached per timestamp only and shows just the short time of day in the default
    // locale, with no date.
    val time = remember(message.sentAtMillis) {
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.sentAtMillis))
    }
    // Both labels are resolved here because the semantics block below is not composable and cannot
    // call stringResource itself.
    val selectLabel = stringResource(R.string.main_history_select_message)
    val deselectLabel = stringResource(R.string.main_history_deselect_message)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (selecting) {
            // The box is enabled when the message is already selected or deletable, so a selected
            // message can always be unchecked but a non-deletable one cannot be checked.
            Checkbox(
                checked = selected,
                onCheckedChange = { onSelect() },
                enabled = selected || MessageLifecyclePolicy.canDelete(message),
                modifier = Modifier.semantics {
                    contentDescription = if (selected) deselectLabel else selectLabel
                },
            )
        }
        // The weight gives the bubble all the width the checkbox leaves, and the alignment pushes
        // outgoing messages to the end side.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = if (message.outgoing) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // While selecting, a tap is announced as selecting the message; otherwise it is
            // announced as opening message actions.
            val selectMessage = if (selecting) {
                selectLabel
            } else {
                stringResource(R.string.main_history_message_actions)
            }
            Surface(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .combinedClickable(
                        onClickLabel = selectMessage,
                        onLongClickLabel = selectLabel,
                        onLongClick = if (MessageLifecyclePolicy.canDelete(message)) {
                            onSelect
                        } else {
                            null
                        },
                        onClick = onOpen,
                    ),
                shape = midnightShape(18.dp),
                color = when {
                    // Selection takes precedence over direction, so a selected outgoing message
                    // uses the secondary container and not the surface variant.
                    selected -> palette.secondaryContainer
                    message.outgoing -> palette.surfaceVariant
                    else -> palette.surface
                },
                border = if (selected) BorderStroke(2.dp, palette.primary) else null,
            ) {
                // The precomputed text, time label and colours are passed down, so the content
                // reuses the cached values.
                HistoryBubbleContent(message, metaColor, bodyText, selecting, localAttachments, query, threadId, onOpenMedia, onRetry, retryEnabled, saved, time, status, selected, palette, textColor)
            }
        }
    }
}

/*
 * Shows a modal dialog for one chat message, with its body, delivery status, transport warning,
 * timestamp and the actions that apply to it. The status, time text and quote/forward offers are
 * worked out once at the top and reused in the slots passed to MessageActionPanel: primary
 * actions, extra actions and notes. The copied and delete-confirmation flags are kept here and
 * handed down with setters, so the primary actions can change them. User choices go back to the
 * caller through the callbacks.
 */
/**
 * actionBusy turns off the select button and also goes to the primary actions. canReuse gates the
 * AI reply button. onShowInConversation is optional, and its button only appears when a handler is
 * given.
 */
@Composable
private fun MessageDetailsDialog(
    message: DisplayMessage,
    conversationId: String,
    now: Long,
    canReuse: Boolean,
    onReuse: () -> Unit,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onSelect: () -> Unit,
    actionBusy: Boolean,
    onAiReply: () -> Unit,
    onQuote: (MessageDraftOffer) -> Unit,
    onForward: (String) -> Unit,
    onShowInConversation: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val status = MessagePresentation.status(message, now)
    // Both flags are remembered per message id, so showing a different message resets them to
    // false instead of keeping a stale "copied" or copy-failure note.
    val copied = remember(message.id) { mutableStateOf(false) }
    val copyFailed = remember(message.id) { mutableStateOf(false) }
    // Marks plain SMS by id prefix. Any message with an MMS part is excluded, so it gets the MMS
    // label in the transport `when` below instead.
    val local = message.mms == null &&
        (message.id.startsWith("local-sms:") ||
            message.id.startsWith("carrier-sms:"))
    // Uses the default locale's date-time format and only reformats when the timestamp changes.
    val timeText = remember(message.sentAtMillis) {
        DateFormat.getDateTimeInstance().format(Date(message.sentAtMillis))
    }
    // The quote offer may be null. It is rebuilt only when the message id, conversation or body
    // changes.
    val replyOffer = remember(message.id, conversationId, message.body) {
        MessageDraftActions.quote(conversationId, message)
    }
    // A null forward offer together with a non-null quote offer triggers the note shown at the end
    // of the notes.
    val forwardOffer = remember(conversationId, message.id, message.body) {
        MessageDraftActions.forward(conversationId, message)
    }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.main_history_message_details)) },
        text = {
            // Keyed by message id so the panel's state does not carry over between messages.
            key(message.id) {
                MessageActionPanel(
                    body = message.body,
                    status = stringResource(status.labelRes),
                    privacy = when {
                        // Messages that are neither MMS nor prefixed SMS get an empty transport
                        // label.
                        message.mms != null -> stringResource(R.string.main_history_mms_not_e2ee)
                        local -> stringResource(R.string.main_history_sms_not_e2ee)
                        else -> ""
                    },
                    primary = {
                        MessageDetailsActions(
                            message,
                            canReuse,
                            actionBusy,
                            onRetry,
                            status,
                            onReuse,
                            replyOffer,
                            onQuote,
                            forwardOffer,
                            onForward,
                            copied,
                            context,
                            copyFailed,
                            onDelete
                        )
                    },
                    secondary = {
                        if (MessageLifecyclePolicy.canDelete(message)) {
                            // Selection is only offered for messages the lifecycle policy lets you
                            // delete. The same check adds the "delete unavailable" note below when
                            // it fails.
                            TextButton(
                                onClick = onSelect,
                                enabled = !actionBusy
                            ) {
                                Text(stringResource(R.string.main_history_select_messages))
                            }
                        }
                        if (SavedMessageRef.valid(conversationId, message.id)) {
                            // The save toggle only appears when the conversation and message ids
                            // form a valid SavedMessageRef.
                            SavedMessageToggle(
                                SavedMessageRef(conversationId, message.id)
                            )
                        }
                        if (onShowInConversation != null) {
                            TextButton(onClick = onShowInConversation) {
                                Text(stringResource(R.string.main_history_show_in_conversation))
                            }
                        }
                        if (!message.outgoing &&
                            message.body.isNotEmpty()
                        ) {
                            // AI reply is offered only for incoming messages with a non-empty
                            // body.
                            TextButton(
                                onClick = onAiReply,
                                enabled = canReuse
                            ) {
                                Text(stringResource(R.string.ai_reply_action))
                            }
                        }
                    },
                    details = {
                        Text(
                            timeText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            stringResource(status.explanationRes),
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (!MessageLifecyclePolicy.canDelete(message)) {
                            Text(
                                stringResource(R.string.main_history_delete_unavailable),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        if (replyOffer != null && forwardOffer == null) {
                            // Explains why forwarding is missing even though quoting is available.
                            Text(
                                stringResource(R.string.main_history_too_long_forward),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) {
                // Dismiss uses the same onClose as tapping outside the dialog.
                Text(stringResource(R.string.dismiss))
            }
        }
    )
}

/*
 * Renders the action area of a message details dialog. It shows a full-width retry button when the
 * lifecycle policy allows it, then draft, copy and delete buttons in a wrapping row, a
 * copy-failure note, and a reuse option with a delivery warning. Copying writes the body to the
 * system clipboard as a sensitive plain-text clip. The result goes into two caller-owned states,
 * copied and copyFailed, which set the button label and the failure note on the next
 * recomposition.
 */
// Action buttons and notes shown in the message details dialog.
@Composable
private fun MessageDetailsActions(
    message: DisplayMessage,
    enabled: Boolean,
    busy: Boolean,
    onRetry: () -> Unit,
    status: MessageStatus,
    onReuseWithoutMessageIds: () -> Unit,
    primaryOffer: MessageDraftOffer?,
    onUseDraft: (MessageDraftOffer) -> Unit,
    contentOffer: MessageDraftOffer?,
    onUseDraftContent: (String) -> Unit,
    copied: MutableState<Boolean>,
    context: Context,
    copyFailed: MutableState<Boolean>,
    onDelete: () -> Unit
) {
    // Retry needs enabled to be true and busy to be false.
    if (MessageLifecyclePolicy.canRetry(message)) {
        Button(
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && !busy
        ) { Text(stringResource(R.string.action_retry)) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both draft buttons appear only when a primary offer exists. A content offer without a
        // primary offer therefore shows nothing.
        primaryOffer?.let { offer ->
            val activateDraft = remember(onUseDraft, offer) { { onUseDraft(offer) } }
            TextButton(onClick = activateDraft, enabled = enabled) {
                Text(stringResource(R.string.action_use_draft))
            }
            // The content button is disabled when contentOffer is null, and the null check inside
            // the lambda repeats that guard.
            val activateDraftContent = remember(contentOffer, onUseDraftContent) {
                { contentOffer?.let { onUseDraftContent(it.text) }; Unit }
            }
            TextButton(onClick = activateDraftContent, enabled = enabled && contentOffer != null) {
                Text(stringResource(R.string.action_draft_content))
            }
        }
        // An empty body gets no copy button. The copy button has no enabled flag, so enabled and
        // busy never block it.
        if (message.body.isNotEmpty()) {
            // The keys include both states and the context, so a different message or context
            // rebuilds the lambda.
            val copyMessage = remember(copied, message, context, copyFailed) {
                { copyMessageToClipboard(message, context, copied, copyFailed) }
            }
            TextButton(onClick = copyMessage) {
                Text(
                    stringResource(
                        if (copied.value) R.string.action_copied
                        else R.string.action_copy
                    )
                )
            }
        }
        // Delete ignores enabled; only busy disables it.
        if (MessageLifecyclePolicy.canDelete(message)) {
            TextButton(onClick = onDelete, enabled = !busy) {
                Text(stringResource(R.string.action_delete_message))
            }
        }
    }
    // copyMessageToClipboard clears this flag when a later copy succeeds.
    if (copyFailed.value) {
        Text(
            stringResource(R.string.main_history_copy_failed),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Reuse is offered only when the status allows it and retry is unavailable, so the two options
    // never show together.
    if (status.canReuse && !MessageLifecyclePolicy.canRetry(message)) {
        OutlinedButton(
            onClick = onReuseWithoutMessageIds, enabled = enabled
        ) {
            Text(stringResource(R.string.main_history_action_reuse_without_transaction))
        }
        Text(
            stringResource(R.string.main_history_delivery_uncertain),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

private fun copyMessageToClipboard(
    message: DisplayMessage,
    context: Context,
    copied: MutableState<Boolean>,
    copyFailed: MutableState<Boolean>
) {
    // Any exception becomes a failed result instead of a crash, including requireNotNull throwing
    // when there is no ClipboardManager.
    val succeeded = runCatching {
        val clip = ClipData.newPlainText("Message", message.body).apply {
            // Flag the clip as sensitive so its content is not shown in clipboard previews.
            description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        requireNotNull(context.getSystemService(ClipboardManager::class.java)).setPrimaryClip(clip)
    }.isSuccess
    // copyFailed is always the inverse of copied. For example, if setPrimaryClip throws, copied
    // ends false and copyFailed ends true.
    copied.value = succeeded
    copyFailed.value = !copied.value
}

/** One history row: its status worked out at [now], the bubble, and the focus mark for search. */
@Composable
private fun HistoryMessageRow(
    message: DisplayMessage,
    now: Long,
    highlight: String,
    saved: Boolean,
    selected: Boolean,
    focused: Boolean,
    carrierThreadId: Long?,
    localAttachmentContent: (@Composable (String) -> Unit)?,
    onClick: () -> Unit,
    onOpenMedia: (MmsMediaReference) -> Unit,
) {
    val status = remember(message.id, message.deliveryState, message.sentAtMillis, now) {
        MessagePresentation.status(message, now)
    }
    Column {
        if (focused) {
            Text(
                stringResource(R.string.main_history_selected_match),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        HistoryBubble(
            message = message,
            status = status,
            query = highlight,
            threadId = carrierThreadId,
            saved = saved,
            onOpenMedia = onOpenMedia,
            localAttachments = localAttachmentContent?.let { content -> { content(message.id) } },
            selected = selected,
            onSelect = onClick,
            onOpen = onClick,
        )
    }
}

/**
 * The row above the oldest loaded message: a progress bar while loading, "load earlier" while
 * more history exists, and nothing once the start is reached or while search owns the list.
 */
@Composable
private fun HistoryBoundaryRow(
    history: MessageHistorySession,
    messages: List<DisplayMessage>,
    searchPending: Boolean,
    searching: Boolean,
    state: MessageHistoryState,
) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        when {
            searching && searchPending -> LinearProgressIndicator(Modifier.fillMaxWidth())
            searching -> Unit
            state.busy -> LinearProgressIndicator(Modifier.fillMaxWidth())
            state.hasEarlier && !state.atLimit && messages.isNotEmpty() -> TextButton(onClick = { history.loadEarlier() }) {
                Text(stringResource(R.string.main_history_load_earlier))
            }
        }
    }
}

/**
 * The inside of one bubble: sender for received picture messages, the highlighted body, the
 * local attachment slot, the MMS parts (each opens the media viewer), notes for limited or empty
 * MMS, and a footer with the transport chip, retry, the saved mark and the time or status.
 */
@Composable
private fun HistoryBubbleContent(
    message: DisplayMessage,
    metaColor: Color,
    bodyText: AnnotatedString,
    selecting: Boolean,
    localAttachments: (@Composable () -> Unit)?,
    query: String,
    threadId: Long?,
    onOpenMedia: (MmsMediaReference) -> Unit,
    onRetry: (() -> Unit)?,
    retryEnabled: Boolean,
    saved: Boolean,
    time: String,
    status: MessageStatus,
    selected: Boolean,
    palette: ColorScheme,
    textColor: Color,
) {
    val mms = message.mms
    Column(
        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (mms != null && !message.outgoing) {
            Text(
                mms.sender.ifBlank { stringResource(R.string.main_history_sender_unavailable) },
                style = MaterialTheme.typography.labelMedium,
                color = metaColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (message.body.isNotEmpty()) Text(bodyText, style = MaterialTheme.typography.bodyLarge, color = textColor)
        localAttachments?.invoke()
        if (mms != null) {
            // Carrier MMS ids carry the provider's message id after the prefix; parts open only
            // for those, outside selection, in a known thread.
            val messageId = message.id.removePrefix("carrier-mms:").toLongOrNull()
            mms.parts.forEach { part ->
                val matches = query.isNotEmpty() && part.name.contains(query, ignoreCase = true)
                TextButton(
                    onClick = { if (threadId != null && messageId != null) onOpenMedia(MmsMediaReference(threadId, messageId, part)) },
                    enabled = !selecting && threadId != null && messageId != null && threadId > 0 && messageId > 0,
                ) {
                    Text(
                        part.name.ifBlank { stringResource(R.string.main_history_mms_attachment) },
                        color = if (matches) palette.primary else textColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (mms.limited) Text(stringResource(R.string.main_history_content_limited), style = MaterialTheme.typography.bodySmall)
            if (message.body.isEmpty() && mms.parts.isEmpty()) {
                Text(stringResource(R.string.main_history_no_content), style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(
            Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TransportChip(TransportLabels.forCarrierMessage(message.id, mms != null))
            if (onRetry != null) {
                TextButton(onClick = onRetry, enabled = retryEnabled && !selecting) {
                    Text(stringResource(R.string.main_history_retry_text))
                }
            }
            if (saved) {
                Icon(
                    Icons.Default.Bookmark,
                    contentDescription = stringResource(R.string.main_history_saved_on_phone),
                    modifier = Modifier.size(14.dp),
                    tint = metaColor,
                )
            }
            Text(
                if (message.outgoing) time + " \u00b7 " + stringResource(status.labelRes) else time,
                style = MaterialTheme.typography.labelSmall,
                color = if (message.deliveryState == "FAILED" && !selected) palette.error else metaColor,
            )
        }
    }
}
