/*
 * Reads one page from an already built media index by passing the filter, term, direction, order,
 * offset and optional date range to its select call.
 */
package com.renvotro.midnightmessenger.ui

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun loadMediaPage(
    term: String,
    dateRange: HistoryDateRange?,
    cachedIndex: MessageMediaIndex?,
    filter: MessageMediaFilter,
    direction: HistoryDirection,
    order: MediaBrowseOrder,
    offset: Int,
): MessageMediaPage {
    val coroutineContext = currentCoroutineContext()
    // Throws IllegalStateException when no index is cached, so an index must already exist.
    val index = checkNotNull(cachedIndex)
    return index.select(
        filter,
        term,
        direction,
        order,
        offset,
        100,
        dateRange,
        { coroutineContext.ensureActive() },
    )
}
