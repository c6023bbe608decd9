package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.AndroidReminders
import com.renvotro.midnightmessenger.notifications.Reminder
import com.renvotro.midnightmessenger.notifications.ReminderAlarms
import com.renvotro.midnightmessenger.notifications.ReminderMessageRef
import com.renvotro.midnightmessenger.notifications.ReminderTimes
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId

/**
 * Does this chat line BE the reminded message? Matches on timestamp, direction and author.
 */
fun ReminderMessageRef.matches(entry: ChatEntry): Boolean =
    entry.at == at && entry.outgoing == outgoing && entry.fromAccountId == author

/**
 * Built from the same three fields that matches compares, so an entry always matches its own ref.
 */
fun ChatEntry.reminderRef(): ReminderMessageRef = ReminderMessageRef(at, outgoing, fromAccountId)

/** Which chat list a reminder belongs to. */
fun Reminder.chatKey(): String = if (group) "group:$chatId" else chatId

/**
 * The read-side of [ReminderFocus]' handshake: which message, if any, [chatId]'s list should be
 * flashing this moment. The focus is [ReminderFocus.consume]d the moment it is seen, and the
 * list is scrolled to the message by index; the highlight simply times itself out.
 */
@Composable
fun rememberReminderHighlight(
    chatId: String,
    entries: List<ChatEntry>,
    listState: LazyListState,
    lead: Int = 0,
): ReminderMessageRef? {
    val focus by ReminderFocus.target.collectAsState()
    // Keyed on chatId so switching chats drops any highlight from the previous list.
    val highlighted = remember(chatId) { mutableStateOf<ReminderMessageRef?>(null) }
    // Keyed on entries.size so that a focus arriving before the list has loaded is retried once
    // entries appear.
    LaunchedEffect(focus, entries.size) {
        val (targetChat, message) = focus ?: return@LaunchedEffect
        // An empty list returns without consuming, leaving the focus for when the entries arrive.
        if (targetChat != chatId || entries.isEmpty()) return@LaunchedEffect
        // Consumed before the lookup, so a focus is acted on at most once even if no entry
        // matches.
        ReminderFocus.consume()
        // Match the NEWEST occurrence.
        val index = entries.indexOfLast { message.matches(it) }
        if (index < 0) return@LaunchedEffect
        // Wait one frame before scrolling.
        withFrameNanos {}
        listState.scrollToItem(ChatScrollPlan.rowOf(index, entries.size, lead))
        highlighted.value = message
    }
    // Keyed on the highlight itself: a new highlight restarts the timer, and clearing it ends the
    // effect.
    LaunchedEffect(highlighted.value) {
        if (highlighted.value != null) {
            // The highlight stays for 6 seconds, then clears itself.
            delay(6000)
            highlighted.value = null
        }
    }
    return highlighted.value
}

/** Fades the reminder highlight in and out; instant under reduced motion. */
@Composable
fun reminderHighlightAlpha(on: Boolean): Float {
    val reducedMotion = rememberReducedMotion()
    return animateFloatAsState(
        targetValue = if (on) 1f else 0f,
        animationSpec = tween(if (reducedMotion) 0 else 450),
        label = "reminderHighlight",
    ).value
}

/**
 * File a reminder from a message and toast either when it is due or that saving failed.
 * A null id from the store means the reminder was not saved.
 *
 * Returns whether a reminder was filed.
 */
fun remindAbout(
    context: Context,
    chatId: String,
    group: Boolean,
    message: ReminderMessageRef?,
    at: Long,
): Boolean {
    val id = AndroidReminders.add(context, chatId, group, message, at)
    val text = when {
        // The due label also reflects whether exact alarms can be scheduled.
        id != null -> context.getString(
            R.string.you_reminder_set,
            ReminderTimes.dueLabel(
                Instant.ofEpochMilli(at), Instant.now(), ZoneId.systemDefault(),
                ReminderAlarms.canExact(context),
            ),
        )
        else -> context.getString(R.string.you_reminder_save_failed)
    }
    // A toast is shown whether or not the save succeeded.
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    return id != null
}
