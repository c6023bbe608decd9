/*
 * Decides when scrolling toward older history should request one more page, allowing at most one
 * request per scroll that a drag started.
 */
package com.renvotro.midnightmessenger.ui

class HistoryScrollPaging {
    private var gesture = false
    private var requested = false

    fun shouldLoad(
        scrolling: Boolean,
        oldestVisible: Int,
        messageCount: Int,
        enabled: Boolean,
        busy: Boolean,
        hasEarlier: Boolean,
        failed: Boolean,
        atLimit: Boolean,
        dragging: Boolean
    ): Boolean {
        if (dragging) gesture = true
        // Once scrolling stops and no drag is active, both flags clear so the next gesture can
        // request again.
        if (!scrolling) {
            if (!dragging) {
                requested = false
                gesture = false
            }
            return false
        }
        // requested keeps each gesture to a single load; with 20 messages the row check below
        // passes from oldest visible index 12.
        if (!gesture || requested || !enabled || busy || failed || atLimit || !hasEarlier || messageCount <= 0) return false
        // Load only once the oldest visible row is within the last 8 rows.
        if (oldestVisible < (messageCount - 8).coerceAtLeast(0)) return false
        requested = true
        return true
    }
}
