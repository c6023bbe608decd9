/*
 * Runs a history search over the given message window using every field of the filter plus the
 * saved ids, and returns the matching messages.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMessage
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun searchRows(
    searchEngine: HistorySearch,
    window: List<DisplayMessage>,
    filter: HistorySearchFilter,
    saved: Set<String>
): List<DisplayMessage> {
    // Read here so the check lambda refers to the caller's coroutine.
    val coroutineContext = currentCoroutineContext()
    // The last argument lets the search abort once this coroutine is cancelled.
    return searchEngine.search(
        window,
        filter.query,
        filter.direction,
        filter.content,
        filter.savedOnly,
        saved,
        filter.dateRange
    ) { coroutineContext.ensureActive() }
}
