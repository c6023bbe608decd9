/*
 * Pairs result rows with the message list, filter and saved ids that produced them.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMessage

class HistorySearchResult(
    val rows: List<DisplayMessage>,
    private val source: List<DisplayMessage>,
    val filter: HistorySearchFilter,
    private val savedIds: Set<String>
) {
    /**
     * Saved ids are compared only when savedOnly is set, since otherwise they do not change the
     * rows.
     */
    fun isCurrent(
        messages: List<DisplayMessage>,
        request: HistorySearchFilter,
        saved: Set<String>
    ) = source == messages && filter == request && (!request.savedOnly || savedIds == saved)
    override fun toString() = "HistorySearchResult(redacted)"
}
