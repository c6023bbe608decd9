package com.renvotro.midnightmessenger.ui

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object HistoryNavigation {
    /**
     * The count is the first visible index clamped to 0..messageCount: 3 gives "Latest · 3 newer",
     * a negative index gives "Latest".
     */
    fun latestLabel(firstVisibleIndex: Int, messageCount: Int): String {
        val newer = firstVisibleIndex.coerceIn(0, messageCount.coerceAtLeast(0))
        return if (newer == 0) "Latest" else "Latest · $newer newer"
    }

    // Follow the latest message only while following is on and the user is neither searching nor scrolling.
    fun shouldFollowLatest(followLatest: Boolean, searching: Boolean, scrolling: Boolean): Boolean =
        followLatest && !searching && !scrolling
}
