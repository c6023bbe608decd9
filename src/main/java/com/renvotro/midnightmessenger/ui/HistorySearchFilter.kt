/*
 * Bundles the search criteria; the defaults describe an unfiltered search, and toString hides the
 * query.
 */
package com.renvotro.midnightmessenger.ui

data class HistorySearchFilter(
    val query: String = "",
    val direction: HistoryDirection = HistoryDirection.ALL,
    val content: HistoryContent = HistoryContent.ALL,
    val savedOnly: Boolean = false,
    val dateRange: HistoryDateRange? = null
) { override fun toString() = "HistorySearchFilter(redacted)" }
