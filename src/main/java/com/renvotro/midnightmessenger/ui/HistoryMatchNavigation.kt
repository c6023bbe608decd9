/*
 * Shows a position counter and buttons for stepping through a list of matched messages.
 * HistoryMatchNavigation works out the current match index, either from the focused message or
 * from the list's scroll position. It passes that index to HistoryMatchControls, which draws the
 * counter and the buttons. Each click goes through HistoryResultNavigation.target, and onMove
 * fires only when target returns an index.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.data.DisplayMessage

@Composable
fun HistoryMatchNavigation(
    messages: List<DisplayMessage>,
    focusedId: String?,
    list: LazyListState,
    showJumps: Boolean,
    onMove: (Int) -> Unit,
) {
    // This is recomputed only when the messages or the focused id change. A null result leaves the
    // choice to the scroll position.
    val chosen = remember(messages, focusedId) {
        HistoryResultNavigation.chosenIndex(messages, focusedId)
    }
    val index by remember(messages.size, chosen, list) {
        // derivedStateOf reads firstVisibleItemIndex, so scrolling updates the index. The remember
        // keys rebuild it when chosen changes; without them it would keep a stale chosen value.
        derivedStateOf {
            // Fallback order is focus, then scroll, then 0, so an unresolved position still shows
            // "1 of count".
            chosen ?: HistoryResultNavigation.index(list.firstVisibleItemIndex, messages.size) ?: 0
        }
    }
    // A null target means the move has nowhere to go, so onMove is skipped.
    HistoryMatchControls(index, messages.size, list.isScrollInProgress, showJumps) { move ->
        HistoryResultNavigation.target(index, messages.size, move)?.let(onMove)
    }
}

@Composable
fun HistoryMatchControls(
    index: Int,
    count: Int,
    busy: Boolean,
    showJumps: Boolean,
    onMove: (HistoryResultMove) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
    ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The index is zero-based, so index 2 with 5 matches reads "3 of 5".
                Text(
                    text = "${index + 1} of $count",
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                // Each button uses the same target check as its click, and is also disabled while
                // the list scrolls.
                IconButton(
                    onClick = { onMove(HistoryResultMove.NEWER) },
                    enabled = !busy && HistoryResultNavigation.target(index, count, HistoryResultMove.NEWER) != null,
                ) { Icon(Icons.Default.KeyboardArrowDown, "Newer match") }
                IconButton(
                    onClick = { onMove(HistoryResultMove.OLDER) },
                    enabled = !busy && HistoryResultNavigation.target(index, count, HistoryResultMove.OLDER) != null,
                ) { Icon(Icons.Default.KeyboardArrowUp, "Older match") }
            }
        if (showJumps) FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
                // The jump buttons get their text from each move's own label.
                listOf(HistoryResultMove.NEWEST, HistoryResultMove.OLDEST).forEach { move ->
                    TextButton(
                        onClick = { onMove(move) },
                        enabled = !busy && HistoryResultNavigation.target(index, count, move) != null,
                    ) { Text(move.label) }
                }
        }
    }
}
