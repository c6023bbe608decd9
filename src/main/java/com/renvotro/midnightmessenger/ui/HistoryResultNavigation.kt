/*
 * Works out row positions for stepping through search results and turns the active filter into
 * summary text. target first clamps the visible index into range and then picks the new row. Index
 * 0 is NEWEST, so NEWER steps down and OLDER steps up.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMessage

object HistoryResultNavigation {
    fun target(firstVisible: Int, count: Int, move: HistoryResultMove): Int? {
        val current = index(firstVisible, count) ?: return null
        val next = when(move) {
            HistoryResultMove.NEWEST -> 0
            HistoryResultMove.NEWER -> (current - 1).coerceAtLeast(0)
            HistoryResultMove.OLDER -> (current + 1).coerceAtMost(count - 1)
            HistoryResultMove.OLDEST -> count - 1
        }
        // Gives null when the move would not change position, for example OLDER at index 4 of 5
        // rows.
        return next.takeIf { it != current }
    }

    fun index(firstVisible: Int, count: Int) = if (count <= 0) null else firstVisible.coerceIn(0, count - 1)
    /**
     * Null when id is null or no row carries that id.
     */
    fun chosenIndex(rows: List<DisplayMessage>, id: String?) = id?.let { chosen -> rows.indexOfFirst { it.id == chosen }.takeIf { it >= 0 } }

    /**
     * Joins only the non-default parts with a middle dot; an all-default filter falls back to the
     * fixed text.
     */
    fun filterSummary(filter: HistorySearchFilter) = buildList {
        if (filter.direction != HistoryDirection.ALL) add(filter.direction.label)
        if (filter.content != HistoryContent.ALL) add(filter.content.label)
        if (filter.savedOnly) add("Saved only")
        filter.dateRange?.let { add(it.label) }
    }.joinToString(" · ").ifEmpty { "All directions · Any content" }

    // `index` clamps to the last row, so a result set that shrank under the
    // reader still has a defined position.
}
