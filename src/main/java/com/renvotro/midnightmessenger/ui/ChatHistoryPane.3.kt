/*
 * Shows a history label computed from the list's first visible index and the item count, and maps
 * epoch-millisecond timestamps to calendar days.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@Composable
private fun LatestHistoryLabel(list: LazyListState, count: Int) {
    // Keyed on count, so a new count rebuilds the derived state; while scrolling, Text recomposes
    // only when the label actually changes.
    val label by remember(list, count) {
        derivedStateOf { HistoryNavigation.latestLabel(list.firstVisibleItemIndex, count) }
    }
    Text(label)
}

// Calendar day of a timestamp in the device's time zone.
internal fun dayKey(time: Long): LocalDate {
    return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()
}
