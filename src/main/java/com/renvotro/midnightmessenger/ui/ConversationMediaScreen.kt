/*
 * Shows a searchable, filterable grid of the media attachments already stored for one carrier
 * conversation, paged in steps of 100, and opens a viewer for the chosen attachment. The dialog
 * reads the loaded message window from MessageHistorySession and builds a media index from it off
 * the main thread with loadMediaIndex. It then cuts a page with loadMediaPage from the current
 * filter, search term, direction, order, date range and offset. A page is shown only while the
 * options, offset and message list it was built from still match the current ones; otherwise a
 * loading state appears. Changing any option resets paging and selection, and the footer can load
 * earlier history, retry after errors, or move between pages.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.renvotro.midnightmessenger.carrier.MmsMediaReference
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.MessageHistorySession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Renders the whole media browser for conversationId, or a short notice when the id names no
 * carrier thread; closing goes through onClose.
 */
@Composable
internal fun ConversationMediaDialog(
    conversationId: String,
    history: MessageHistorySession,
    onClose: () -> Unit
) {
    val historyUi by history.state.collectAsStateWithLifecycle()
    // Only carrier conversations with a positive thread id have stored media
    val threadId = remember(conversationId) {
        conversationId.removePrefix("carrier:")
            .toLongOrNull()?.takeIf {
                conversationId.startsWith("carrier:") && it > 0L
            }
    } ?: return MessageCollectionFrame(
        title = "Conversation media",
        onClose = onClose
    ) {
        Text("No stored media matched that conversation.", modifier = Modifier.padding(16.dp))
    }

    var filter by remember { mutableStateOf(MessageMediaFilter.ALL) }
    var searchQuery by remember { mutableStateOf("") }
    var direction by remember { mutableStateOf(HistoryDirection.ALL) }
    var order by remember { mutableStateOf(MediaBrowseOrder.NEWEST) }
    var offset by remember { mutableIntStateOf(0) }
    // Of the browse settings, only period and filtersVisible are keyed on conversationId. The other
    // browse settings stay the same when the conversation changes.
    var period by remember(conversationId) { mutableStateOf(HistoryPeriod.ANY) }
    var filtersVisible by remember(conversationId) { mutableStateOf(false) }
    // pageOptions, pageOffset and searchedMessages record the inputs the current page and index
    // were built from, so staleness can be detected by comparison.
    var pageOptions by remember { mutableStateOf<MediaBrowseOptions?>(null) }
    var pageOffset by remember { mutableIntStateOf(0) }
    var searchedMessages by remember { mutableStateOf<List<DisplayMessage>?>(null) }
    // Keyed on conversationId, so switching conversations drops the cached index to null and
    // forces a rebuild.
    var index by remember(conversationId) { mutableStateOf<MessageMediaIndex?>(null) }
    var page by remember { mutableStateOf(MessageMediaPage(emptyList(), 0)) }
    // Starts true so the first frame shows the loading text rather than an empty result.
    var indexing by remember { mutableStateOf(true) }
    // The state object is kept as well as the delegated var because ConversationMediaItem is given
    // the holder itself rather than its current value.
    val selectedReferenceState = remember { mutableStateOf<MmsMediaReference?>(null) }
    var selectedReference by selectedReferenceState
    val gridState = rememberLazyGridState()
    val dateRange = rememberHistoryDateRange(period)
    val query = searchQuery.trim()
    val loadedMessages = historyUi.window.messages
    val options = MediaBrowseOptions(filter, query, direction, order, dateRange)
    // The page counts as current only if it was built for exactly these options, this offset and
    // this same message list; any mismatch hides it, so stale tiles never show while a new page is
    // being computed.
    val pageCurrent = pageOptions == options &&
        pageOffset == offset &&
        searchedMessages == loadedMessages
    val visiblePage = if (pageCurrent && !indexing) page else MessageMediaPage(emptyList(), 0)
    // Restarts whenever the thread, the loaded messages, the options or the offset change; a
    // restart cancels the previous run, including its delay. It reads the messages and query
    // afresh instead of using values captured at launch.
    LaunchedEffect(threadId, loadedMessages, options, offset) {
        indexing = true
        val currentMessages = historyUi.window.messages
        val currentQuery = searchQuery.trim()
        // Wait briefly while a new search is being typed
        if (currentQuery.isNotEmpty() && currentQuery != pageOptions?.query) delay(150)
        // The index is rebuilt only when missing or when the message list differs from the one
        // last indexed; filter, order and paging changes reuse it.
        if (index == null || searchedMessages != currentMessages) {
            index = withContext(Dispatchers.Default) {
                loadMediaIndex(threadId, currentMessages)
            }
            searchedMessages = currentMessages
        }
        page = withContext(Dispatchers.Default) {
            loadMediaPage(
                term = currentQuery,
                dateRange = dateRange,
                cachedIndex = index,
                filter = filter,
                direction = direction,
                order = order,
                offset = offset
            )
        }
        // These are written after page, so pageCurrent turns true only once the new page is in
        // place.
        pageOptions = options
        pageOffset = offset
        indexing = false
    }
    // Any option change returns to the first page, clears the open attachment and scrolls to the
    // top; this also runs once on first composition.
    LaunchedEffect(options) {
        offset = 0
        selectedReference = null
        gridState.scrollToItem(0)
    }
    // Paging with Newer or Older keeps the options, so only this effect brings the grid back to
    // its top.
    LaunchedEffect(offset) { gridState.scrollToItem(0) }
    MessageCollectionFrame(title = "Conversation media", onClose = onClose) {
        Text(
            "MMS \u00b7 Not end-to-end encrypted",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        val keyboard = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it.take(128) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            label = { Text("Search attachment names") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (searchQuery.isNotEmpty()) {
                    IconButton(onClick = { searchQuery = "" }) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear search")
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    keyboard?.hide()
                    focusManager.clearFocus()
                }
            )
        )
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Toggling the filter panel also dismisses the keyboard so the chips are not hidden
            // behind it.
            TextButton(
                onClick = {
                    filtersVisible = !filtersVisible
                    keyboard?.hide()
                    focusManager.clearFocus()
                }
            ) {
                Text(if (filtersVisible) "Hide filters" else "Filters")
            }
            TextButton(
                onClick = {
                    order = if (order == MediaBrowseOrder.NEWEST) {
                        MediaBrowseOrder.OLDEST
                    } else {
                        MediaBrowseOrder.NEWEST
                    }
                }
            ) {
                Text("Sort \u00b7 ${order.label}")
            }
            // The reset button appears only while the current options differ from a
            // default-constructed MediaBrowseOptions; it resets the option states but leaves
            // filtersVisible unchanged.
            if (options != MediaBrowseOptions()) {
                TextButton(
                    onClick = {
                        filter = MessageMediaFilter.ALL
                        searchQuery = ""
                        direction = HistoryDirection.ALL
                        order = MediaBrowseOrder.NEWEST
                        period = HistoryPeriod.ANY
                    }
                ) { Text("Clear filters") }
            }
        }
        if (filtersVisible) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MessageMediaFilter.entries.forEach { value ->
                    FilterChip(
                        selected = filter == value,
                        onClick = { filter = value },
                        label = { Text(value.label) }
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                HistoryDirection.entries.forEach { value ->
                    FilterChip(
                        selected = direction == value,
                        onClick = { direction = value },
                        label = { Text(value.label) }
                    )
                }
            }
            HistoryDateChips(period, { period = it })
        } else {
            // With the panel closed, a summary such as filter, direction and period labels joined
            // by a middle dot stands in for the chips.
            Text(
                listOf(filter.label, direction.label, period.label).joinToString(" \u00b7 "),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            text = if (indexing || !pageCurrent) {
                "Finding stored attachments\u2026"
            } else {
                visiblePage.rangeLabel + " \u00b7 From " + historyUi.window.messages.size + " loaded messages"
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall
        )
        // Above a font scale of 1.3 the minimum cell width rises from 136 dp to 200 dp; Adaptive
        // then fits as many columns as the width allows at that minimum.
        val cellSize = if (LocalDensity.current.fontScale > 1.3f) 200.dp else 136.dp
        LazyVerticalGrid(
            columns = GridCells.Adaptive(cellSize),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = gridState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val tiles = ConversationMediaItem(visiblePage.entries, selectedReferenceState)
            items(
                count = visiblePage.entries.size,
                key = { visiblePage.entries[it].let { entry -> "${entry.reference.messageId}:${entry.reference.part.id}" } },
                contentType = { visiblePage.entries[it].reference.part.kind }
            ) { index ->
                tiles(this, index)
            }
            // A footer item spanning the full row holds status, history loading and paging
            // controls after the tiles.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The spinner shows while the page is being built or is stale, while history
                    // has neither loaded nor failed locally, or while the session is busy; only
                    // otherwise can the empty-result text appear.
                    if (indexing || !pageCurrent || (
                            (!historyUi.loaded && !historyUi.localError) ||
                                historyUi.busy
                            )
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(12.dp)
                                .size(24.dp)
                        )
                    } else if (visiblePage.entries.isEmpty()) {
                        Text(
                            if (searchQuery.isBlank()) {
                                if (filter == MessageMediaFilter.ALL) {
                                    "No media in the messages loaded here."
                                } else {
                                    "No ${filter.label.lowercase()} in the messages loaded here."
                                }
                            } else {
                                "No matching attachment names in the messages loaded here."
                            },
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                    // Either error shows a retry that calls loadEarlier again; the button is
                    // disabled while the session is busy.
                    if (historyUi.localError || historyUi.carrierError) {
                        Text(
                            "More messages couldn't load. Check SMS access and try again.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        TextButton(
                            onClick = { history.loadEarlier() },
                            enabled = !historyUi.busy
                        ) { Text("Try again") }
                    } else if (historyUi.hasEarlier && !historyUi.atLimit) {
                        TextButton(
                            onClick = { history.loadEarlier() },
                            enabled = !historyUi.busy
                        ) { Text("Load earlier messages") }
                    }
                    if (historyUi.atLimit) {
                        Text(
                            "5,000 messages loaded. This browser covers those messages.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Paging controls appear only for a current page that has a neighbour in at
                    // least one direction.
                    if (pageCurrent && !indexing && (visiblePage.hasPrevious || visiblePage.hasNext)) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            if (visiblePage.hasPrevious) {
                                TextButton(onClick = { offset = 0 }) { Text("Newest") }
                            }
                            TextButton(
                                onClick = {
                                    offset = (visiblePage.offset - 100)
                                        .coerceAtLeast(0)
                                },
                                enabled = visiblePage.hasPrevious
                            ) {
                                Icon(Icons.AutoMirrored.Filled.NavigateBefore, null)
                                Text("Newer")
                            }
                            TextButton(
                                onClick = { offset = visiblePage.offset + 100 },
                                enabled = visiblePage.hasNext
                            ) {
                                Text("Older")
                                Icon(Icons.AutoMirrored.Filled.NavigateNext, null)
                            }
                        }
                    }
                    Text(
                        "Already stored on this phone. No new MMS downloads.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
    val reference = selectedReference
    if (reference != null) {
        // The displayed message id is "carrier-mms:" followed by the MMS message id; when that
        // message is not in the window, the viewer gets an empty part list.
        val message = historyUi.window.messages.firstOrNull { it.id == "carrier-mms:" + reference.messageId }
        // The selected attachment's position within the visible page; null when it is not on that
        // page, including while the page is hidden as stale.
        val position = visiblePage.position(reference)
        if (position != null) {
            MmsMediaDialog(
                reference.threadId,
                reference.messageId,
                message?.mms?.parts ?: emptyList(),
                reference.part.id,
                position,
                { selectedReference = it },
                { selectedReference = null }
            )
        } else if (!indexing && pageCurrent) {
            // The selected attachment is not on the current page any more
            LaunchedEffect(reference) { selectedReference = null }
        }
    }
}
