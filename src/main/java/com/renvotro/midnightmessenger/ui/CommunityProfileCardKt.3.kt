package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.MatchPriority

// A titled row of filter chips, one per match priority; the chip matching the
// current selection is shown as selected.

@Composable
private fun MatchPriorityControl(
    title: String,
    selected: MatchPriority,
    enabled: Boolean,
    onChange: (MatchPriority) -> Unit
) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall)
        // FlowRow wraps chips onto further lines when they don't fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips follow the enum's declaration order, one per constant. Tapping the
            // already-selected chip still calls onChange with the same value, so there is no way
            // to clear the selection.
            MatchPriority.entries.forEach { priority ->
                FilterChip(
                    selected = selected == priority,
                    onClick = { onChange(priority) },
                    label = { Text(priority.label) },
                    enabled = enabled
                )
            }
        }
    }
}
