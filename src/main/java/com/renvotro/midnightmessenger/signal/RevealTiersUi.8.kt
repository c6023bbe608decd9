package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AdultMediaPolicy
import com.renvotro.midnightmessenger.ui.AppType

// Row of chips for choosing how long revealed adult media stays visible.
@Composable
fun AdultTimerRow(selected: Int, onSelect: (Int) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.prof_adult_timer_intro),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow TIMER_CHOICES order. If selected is not in that list, no chip is
            // highlighted. A click only reports the chip's seconds through onSelect, so the caller
            // must pass back the new selected value for the highlight to move.
            AdultMediaPolicy.TIMER_CHOICES.forEach { seconds ->
                FilterChip(
                    selected = selected == seconds,
                    onClick = { onSelect(seconds) },
                    label = {
                        // Known durations (1 hour, 24 hours, 7 days) use localized labels.
                        val label = when (seconds) {
                            // Values must match exactly: 3600 = 60×60, 86400 = 24×3600, 604800 =
                            // 7×86400. Any other choice falls back to timerLabel.
                            3600 -> stringResource(R.string.prof_timer_1_hour)
                            86400 -> stringResource(R.string.prof_timer_24_hours)
                            604800 -> stringResource(R.string.prof_timer_7_days)
                            else -> AdultMediaPolicy.timerLabel(seconds)
                        }
                        Text(label)
                    },
                )
            }
        }
    }
}
