/*
 * Draws one lazy-list row of a chat as an item-content function that Compose calls with the row
 * number. The row number is mirrored into a position in entries, and that position sets the top
 * gap and any day separator. A Bubble is then drawn with reply and edit actions that share the
 * replyTo, editing and draftField states.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.notifications.ReminderMessageRef
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import androidx.compose.ui.text.input.TextFieldValue

// One row of the chat list: maps the lazy index `i` onto the reversed entry order, then
// shows the day separator (if any) above the bubble for that entry.
internal class SignalChatItemContent(
    private val items: List<ChatEntry>,
    private val entries: List<ChatEntry>,
    private val now: Long,
    private val today: String,
    private val yesterday: String,
    private val draftField: MutableState<TextFieldValue>,
    private val bubbleEntry: BubbleEntryTracker,
    private val reminderHighlight: ReminderMessageRef?,
    private val peerName: String,
    private val replyTo: MutableState<ChatEntry?>,
    private val editing: MutableState<ChatEntry?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // items is read at the raw row while entries is read at the mirrored position, so both
        // must hold the same entries in opposite order for entry and index to agree.
        val entry = items[i]
        // With 5 entries, row 0 maps to index 4 (the last entry) and row 4 maps to index 0.
        val index = entries.lastIndex - i
        // Top padding in dp comes from ChatTimeline.gapBefore at the mirrored index, so spacing
        // follows entries order, not row order.
        Column(
            modifier = Modifier.padding(top = ChatTimeline.gapBefore(entries, index).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null result means no separator for this position, so only the bubble is shown.
            ChatTimeline.separatorAt(entries, index, now, today = today, yesterday = yesterday)
                ?.let { DaySeparator(it) }
            // With no keys, remember keeps this row's first action. It holds the MutableState
            // objects themselves, so later value changes still reach it.
            val onReply = remember { ReplyToEntryAction(replyTo, editing) }
            // Keyed on draftField, so a new draft state object yields a new edit action. replyTo
            // and editing are not keys and are captured once.
            val onEdit = remember(draftField) { EditTargetAction(editing, replyTo, draftField) }
            // Highlighting needs a non-null reminder reference that matches this entry. Animation
            // is left to the tracker, given the entry and the current entry count.
            Bubble(
                entry,
                animateEntry = bubbleEntry.shouldAnimate(entry, entries.size),
                highlighted = reminderHighlight != null &&
                    reminderHighlight.matches(entry),
                peerName = peerName,
                onReply = onReply,
                onEdit = onEdit,
            )
        }
    }
}
