package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.QuietHoursSchedule
import com.renvotro.midnightmessenger.notifications.ReminderBook
import com.renvotro.midnightmessenger.notifications.ReminderDisplay
import com.renvotro.midnightmessenger.notifications.ReminderStatus
import com.renvotro.midnightmessenger.notifications.ReminderTimes
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** How many minutes a single time-row tap nudges the moment. */
internal const val REMINDER_MEMO_STEP_MINUTES: Int = 15

/** One reminder prepared for the settings screen. */
data class ReminderRowView(
        val id: String,
        val title: String,
        val snippet: String?,
        val dueText: String,
        val status: ReminderStatus,
        val heldQuietly: Boolean,
)

/** Steps a picked day back one, keeping its time. */
private fun reminderPickPreviousDay(
        picked: (Pair<LocalDate, Int>) -> Unit,
        date: LocalDate,
        minuteOfDay: Int,
) = picked(date.minusDays(1) to minuteOfDay)

/** Steps a picked day forward one, keeping its time. */
private fun reminderPickNextDay(
        picked: (Pair<LocalDate, Int>) -> Unit,
        date: LocalDate,
        minuteOfDay: Int,
) = picked(date.plusDays(1) to minuteOfDay)

/** Steps a picked moment earlier, keeping its day. */
private fun reminderPickEarlier(
        picked: (Pair<LocalDate, Int>) -> Unit,
        date: LocalDate,
        minuteOfDay: Int,
) =
        picked(date to QuietHoursSchedule.shift(minuteOfDay, -REMINDER_MEMO_STEP_MINUTES))

/** Steps a picked moment later, keeping its day. */
private fun reminderPickLater(
        picked: (Pair<LocalDate, Int>) -> Unit,
        date: LocalDate,
        minuteOfDay: Int,
) = picked(date to QuietHoursSchedule.shift(minuteOfDay, REMINDER_MEMO_STEP_MINUTES))

/** Passes the chosen day and moment back whole. */
private fun reminderPickTime(
        picked: (Pair<LocalDate, Int>) -> Unit,
        date: LocalDate,
        minuteOfDay: Int,
) = picked(date to minuteOfDay)

/**
 * Builds the rows the settings screen lists. The chat history behind the snippets is fetched
 * once per chat for each [reminderRows] call; a failed lookup yields no snippet or no title.
 */
fun reminderRows(
        book: ReminderBook,
        locked: Set<String>,
        unlocked: Boolean,
        now: Instant,
        zone: ZoneId,
        exact: Boolean,
        noteToSelf: String = "Note to self",
): List<ReminderRowView> {
    /**
     * Cache keyed by chatKey and scoped to this call. A failed fetch is stored as an empty list,
     * so it is not retried for later reminders in the same chat.
     */
    val history = HashMap<String, List<ChatEntry>>()
    /**
     * The rows keep the order due, then upcoming, then done. Each group keeps the order the book
     * gives it.
     */
    return (book.due + book.upcoming + book.done).map { reminder ->
        val isLocked = reminder.chatId in locked
        // Locked rows show their content again once unlocked is true. isLocked still goes to the
        // display separately.
        val concealed = isLocked && !unlocked
        // A reminder captured on a row locks + conceals with the row, body included.
        val message = reminder.message
        // Concealed rows return before the cache lookup, so a locked chat's history is never
        // fetched while locked.
        val snippet =
                if (concealed || message == null) {
                    null
                } else {
                    val entries = history.getOrPut(reminder.chatKey()) {
                        runCatching {
                            if (reminder.group) {
                                SignalMessaging.groupConversation(reminder.chatId)
                            } else {
                                SignalMessaging.conversation(reminder.chatId)
                            }
                        }
                                .getOrDefault(emptyList())
                    }
                    // Picks the last matching entry in the returned list. If nothing matches, the
                    // snippet is null even when a message exists.
                    entries.lastOrNull { message.matches(it) }?.let { ChatRowPreview.snippet(it) }
                }
        val title =
                if (concealed) {
                    null
                } else {
                    // Any exception here, or an unknown group or contact, leaves the title null.
                    runCatching {
                        if (reminder.group) {
                            SignalMessaging.group(reminder.chatId)?.name
                        } else if (reminder.chatId == SignalMessaging.myAccountId()) {
                            noteToSelf
                        } else {
                            SignalMessaging.contact(reminder.chatId)?.let {
                                it.displayName ?: it.username
                            }
                        }
                    }
                            .getOrNull()
                }
        val display =
                ReminderDisplay.of(
                        title,
                        reminder.group,
                        isLocked,
                        unlocked,
                        reminder.message == null,
                        snippet,
                )
        ReminderRowView(
                id = reminder.id,
                title = display.title,
                snippet = display.snippet,
                dueText = ReminderTimes.dueLabel(
                        Instant.ofEpochMilli(reminder.dueAt),
                        now,
                        zone,
                        exact || reminder.status != ReminderStatus.UPCOMING,
                ),
                status = reminder.status,
                heldQuietly = reminder.heldQuietly,
        )
    }
}

/** The reminders list: due, upcoming and done sections, each row with its actions. */
@Composable
fun RemindersListContent(
        rows: List<ReminderRowView>,
        onOpen: (String) -> Unit,
        onSnooze: (String) -> Unit,
        onDone: (String) -> Unit,
        onDelete: (String) -> Unit,
) {
    // With no rows, only the empty text is shown, without sections or footer.
    if (rows.isEmpty()) {
        Text(
                stringResource(R.string.you_reminders_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sections are drawn in this fixed order no matter how rows is ordered.
        listOf(
                        ReminderStatus.DUE to R.string.you_reminders_due,
                        ReminderStatus.UPCOMING to R.string.you_reminders_upcoming,
                        ReminderStatus.DONE to R.string.you_reminders_done,
                )
                .forEach { (status, labelRes) ->
                    val sectionRows = rows.filter { it.status == status }
                    // An empty status gets no header, so the count in a header is never zero.
                    if (sectionRows.isEmpty()) return@forEach
                    val label = stringResource(labelRes)
                    // Marked as a heading so accessibility services can jump between sections.
                    Text(
                            stringResource(
                                    R.string.you_reminders_section,
                                    label,
                                    sectionRows.size,
                            ),
                            modifier = Modifier.semantics { heading() },
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary,
                    )
                    sectionRows.forEach { row -> ReminderRow(row, onOpen, onSnooze, onDone, onDelete) }
                }
        HorizontalDivider()
        Text(
                stringResource(R.string.you_reminders_footer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
        )
    }
}
