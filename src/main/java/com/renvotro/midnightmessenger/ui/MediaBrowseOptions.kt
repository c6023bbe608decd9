/*
 * Bundles the media browser's filter, query, direction, order and optional date range, each with a
 * default; toString hides the values.
 */
package com.renvotro.midnightmessenger.ui

/** Filters and ordering for the media browser. */
data class MediaBrowseOptions(
    val filter: MessageMediaFilter = MessageMediaFilter.ALL,
    val query: String = "",
    val direction: HistoryDirection = HistoryDirection.ALL,
    val order: MediaBrowseOrder = MediaBrowseOrder.NEWEST,
    val dateRange: HistoryDateRange? = null,
) {
    override fun toString(): String = "MediaBrowseOptions(redacted)"
}
