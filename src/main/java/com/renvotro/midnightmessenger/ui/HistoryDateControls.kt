/*
 * Compose controls for choosing a history period and turning it into a date range.
 * rememberHistoryDateRange holds the range in state keyed on the period and keeps refreshing it
 * while the screen is started. HistoryDateChips shows one chip per period and reports taps through
 * onSelect, so the caller owns the selected period and passes it back in. For any period other
 * than ANY, a note under the chips says how the range is counted.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.delay

@Composable
fun rememberHistoryDateRange(period: HistoryPeriod): HistoryDateRange? {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on period, so choosing a new period discards the old state and computes a fresh value
    // at once, giving the first frame a range before the effect starts.
    val range = remember(period) {
        mutableStateOf(period.range(LocalDate.now(), ZoneId.systemDefault()))
    }

    // Restarts, cancelling the old loop, whenever period or lifecycle changes; ANY exits early and
    // keeps its first value.
    LaunchedEffect(period, lifecycle) {
        if (period == HistoryPeriod.ANY) return@LaunchedEffect
        // Recompute the range every 30 seconds while started, so it follows day and time zone changes.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // The zone is read on each pass, and today is taken in that same zone, so a zone
                // change is picked up by the next pass.
                val zone = ZoneId.systemDefault()
                val today = LocalDate.now(zone)
                range.value = period.range(today, zone)
                // Below STARTED, repeatOnLifecycle cancels this loop during its delay; on the next
                // start the block reruns from the top, so the range updates at once.
                delay(30_000L)
            }
        }
    }

    // Reading state here recomposes the caller on each new value; mutableStateOf's default
    // structural equality skips writes of an equal range.
    return range.value
}

@Composable
fun HistoryDateChips(
    period: HistoryPeriod,
    onSelect: (HistoryPeriod) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chip order follows the enum's declaration order.
        HistoryPeriod.entries.forEach { item ->
            FilterChip(
                selected = period == item,
                onClick = { onSelect(item) },
                label = { Text(item.label) },
            )
        }
    }
    // No note for ANY.
    if (period != HistoryPeriod.ANY) {
        Text(
            text = "Calendar days including today · Phone time zone",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
