package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.ReminderStatus
import com.renvotro.midnightmessenger.ui.AppType

// One reminder's card with its title, snippet, due line and action buttons.
@Composable
private fun ReminderRow(
    view: ReminderRowView,
    onOpen: (String) -> Unit,
    onSnooze: (String) -> Unit,
    onDone: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Two-tap delete confirmation; resets when the row's reminder changes.
    var deleteArmed by remember(view.id) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The text lines are read out as one accessibility node.
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {},
            ) {
                Text(
                    text = view.title.replaceFirstChar { it.uppercase() },
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A null snippet leaves out the line entirely.
                view.snippet?.let {
                    Text(it, fontSize = AppType.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 2)
                }
                // Adds a " · "-separated quiet-hours note to the due line only when the reminder
                // was held; otherwise nothing is appended.
                val held = if (view.heldQuietly) " · ${stringResource(R.string.you_during_quiet_hours)}" else ""
                Text(
                    text = "${view.due}$held",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
            }
            // Buttons wrap onto further lines when the card is too narrow.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Open passes the conversation key, while every other action passes the reminder
                // id.
                TextButton(onClick = { onOpen(view.conversationKey) }) { Text(stringResource(R.string.you_open)) }
                // A DONE reminder offers only Open and Delete.
                if (view.status != ReminderStatus.DONE) {
                    TextButton(onClick = { onSnooze(view.id) }) {
                        // Both labels call onSnooze; only a DUE reminder is labelled as a snooze,
                        // and any other status not yet done is labelled as a time change.
                        Text(
                            if (view.status == ReminderStatus.DUE) stringResource(R.string.you_snooze)
                            else stringResource(R.string.you_change_time)
                        )
                    }
                    TextButton(onClick = { onDone(view.id) }) { Text(stringResource(R.string.you_done)) }
                }
                // The first tap only arms the button and swaps in the confirmation label; onDelete
                // runs on the second tap. It stays armed until view.id changes.
                TextButton(onClick = { if (deleteArmed) onDelete(view.id) else deleteArmed = true }) {
                    Text(
                        text = if (deleteArmed) stringResource(R.string.you_delete_reminder_confirm)
                        else stringResource(R.string.you_delete_reminder),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}
