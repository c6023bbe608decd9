/*
 * Composes the reminder features for chat screens: filing a reminder from a message through a
 * choice-or-picker dialog, listing the reminder book by status with open, snooze, done and delete
 * actions, a header bell with a pending count, and a timed highlight that scrolls a chat to the
 * reminded message. A ReminderMessageRef of timestamp, direction and author ties a reminder to a
 * chat line; reminderRef builds it and matches tests it, both for list snippets and for the row to
 * flash. RemindersHeaderBell prunes the book when it enters composition and opens RemindersDialog.
 * That dialog builds rows with reminderRows from the book, the locked-chat set and the Signal
 * revision, and stacks a RemindMeDialog for snoozing. RemindMeDialog only hands an
 * epoch-millisecond time to its caller, which files or reschedules it through AndroidReminders.
 */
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
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.renvotro.midnightmessenger.notifications.ReminderChoice
import com.renvotro.midnightmessenger.ui.AppType
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.notifications.QuietHoursSchedule
import java.time.LocalDate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.semantics.heading
import com.renvotro.midnightmessenger.notifications.ReminderBook
import com.renvotro.midnightmessenger.notifications.ReminderStatus
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import com.renvotro.midnightmessenger.data.AndroidLockedChats
import com.renvotro.midnightmessenger.data.LockedChatsSession
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.res.pluralStringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Does this chat line BE the reminded message? Matches on timestamp, direction and author.
 */
fun ReminderMessageRef.matches(entry: ChatEntry): Boolean =
    entry.at == at && entry.outgoing == outgoing && entry.fromAccountId == author

/**
 * Builds the reference that matches recognises for this same entry. The constructor takes at,
 * outgoing and fromAccountId in that order, mirroring the fields matches compares (at, outgoing,
 * author).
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
    // The focus is read here as Compose state; a non-null value pairs the target chat id with the
    // message to show.
    val focus by ReminderFocus.target.collectAsState()
    // Keyed on chatId, so moving this composable to another chat drops any highlight left over
    // from the previous one.
    val highlighted = remember(chatId) { mutableStateOf<ReminderMessageRef?>(null) }
    // Restarts whenever the focus changes or the entry count changes. A focus that arrives before
    // this chat's history has loaded is therefore retried once entries appear, rather than lost.
    LaunchedEffect(focus, entries.size) {
        val (targetChat, message) = focus ?: return@LaunchedEffect
        // A focus meant for another chat is left untouched for that chat's list to consume, and an
        // empty list also leaves it pending.
        if (targetChat != chatId || entries.isEmpty()) return@LaunchedEffect
        // Consumed before the search, so the focus is given up even when the message is no longer
        // in the list below.
        ReminderFocus.consume()
        // Match the NEWEST occurrence.
        val index = entries.indexOfLast { message.matches(it) }
        // No matching row means there is nothing to scroll to and nothing to highlight.
        if (index < 0) return@LaunchedEffect
        // Wait one frame before scrolling.
        withFrameNanos {}
        // The entry index is not used as the row directly; ChatScrollPlan.rowOf maps it using the
        // entry count and lead.
        listState.scrollToItem(ChatScrollPlan.rowOf(index, entries.size, lead))
        // scrollToItem suspends until the scroll is done, so the highlight starts only after the
        // row has been brought into view.
        highlighted.value = message
    }
    // Keyed on the highlighted value: a new highlight cancels the running timer and starts a fresh
    // 6000 ms one, while clearing it makes the effect do nothing.
    LaunchedEffect(highlighted.value) {
        if (highlighted.value != null) {
            // Holds the highlight for 6000 ms. reminderHighlightAlpha then fades it out over 450
            // ms, or instantly under reduced motion.
            delay(6000)
            highlighted.value = null
        }
    }
    // Read from state, so the caller recomposes both when the highlight starts and when it times
    // out.
    return highlighted.value
}

/** Fades the reminder highlight in and out; instant under reduced motion. */
@Composable
fun reminderHighlightAlpha(on: Boolean): Float {
    val reducedMotion = rememberReducedMotion()
    // With reduced motion the tween lasts 0 ms, so alpha jumps straight between 0 and 1; otherwise
    // each change eases over 450 ms, starting from wherever the current fade has reached.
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
    // A null id means the store saved nothing; both the toast text and the return value follow
    // from it.
    val id = AndroidReminders.add(context, chatId, group, message, at)
    val text = when {
        // The due label is computed against the current instant and the system zone, and it is
        // told whether exact alarms may be used.
        id != null -> context.getString(
            R.string.you_reminder_set,
            AndroidReminders.dueLabel(
                context, Instant.ofEpochMilli(at), Instant.now(), ZoneId.systemDefault(),
                ReminderAlarms.canExact(context),
            ),
        )
        else -> context.getString(R.string.you_reminder_save_failed)
    }
    // The toast is shown in both cases, so callers need not report the outcome themselves.
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    return id != null
}

/** Reminder dialog: shows the reminder choices, or the date and time picker once picking is on. */
@Composable
fun RemindMeDialog(
    title: String = stringResource(R.string.you_remind_me),
    onClose: () -> Unit,
    onPick: (Long) -> Unit,
) {
    val context = LocalContext.current
    // Exact-alarm permission and notification state are read once, when the dialog enters
    // composition. Granting either in system settings while the dialog is up does not change what
    // it shows.
    val canExact = remember { ReminderAlarms.canExact(context) }
    val notificationsEnabled = remember {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    // False shows the preset choices and true shows the date and time picker; the dismiss button,
    // the title and the confirm button all switch with it.
    val picking = remember { mutableStateOf(false) }
    // Active zone + "now" are stable for the dialog's lifetime, so cache them.
    val now = remember { Instant.now() }
    val zone = remember { ZoneId.systemDefault() }
    // Picked date and time, starting from ReminderTimes.pickStart.
    val dateTime = remember { mutableStateOf(ReminderTimes.pickStart(now, zone)) }
    // Recomputed on every composition from the picked date and minute of day, so the confirm
    // button always acts on what the picker currently shows.
    val previewTime = ReminderTimes.picked(
        dateTime.value.first,
        dateTime.value.second,
        zone,
    )
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (picking.value) {
                // Enabled is checked against a fresh Instant.now() on each recomposition, not the
                // cached now, so a picked time that has since slipped into the past is refused.
                TextButton(
                    onClick = { onPick(previewTime.toEpochMilli()) },
                    enabled = ReminderTimes.pickAllowed(previewTime, Instant.now()),
                ) { Text(stringResource(R.string.action_remind)) }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (picking.value) picking.value = false else onClose() }) {
                // Back returns to the choices without closing the dialog; Cancel closes it.
                Text(
                    stringResource(
                        if (picking.value) R.string.action_back else R.string.action_cancel,
                    ),
                )
            }
        },
        title = { Text(if (picking.value) stringResource(R.string.you_pick_a_time) else title) },
        text = {
            // Scrollable body, capped at 520dp.
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                if (!picking.value) {
                    // Choice labels and due lines use the cached now, but onReminderChoiceSelected
                    // computes the real time from Instant.now() at the tap. The filed time can
                    // therefore differ slightly from the one shown.
                    RemindMeChoices(
                        now = now,
                        zone = zone,
                        exact = canExact,
                        alertsOn = notificationsEnabled,
                        onChoice = { choice -> onReminderChoiceSelected(onPick, zone, choice) },
                        onPickTime = { picking.value = true },
                        // Null below Android 12 (no such permission) or when exact alarms are already granted.
                        onAllowExact = if (canExact || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) null else ({
                            // Only reached on API 31 and above while exact alarms are not granted.
                            openExactAlarmSettings(this, context)
                        }),
                    )
                } else {
                    // The picker edits dateTime, which is remembered for the whole dialog, so a
                    // picked value survives going back to the choices and returning.
                    ReminderPickContent(
                        picked = dateTime.value,
                        now = now,
                        zone = zone,
                        exact = canExact,
                        onChange = { dateTime.value = it },
                    )
                }
            }
        },
    )
}

private fun onReminderChoiceSelected(onPick: (Long) -> Unit, id: ZoneId, choice: ReminderChoice) {
    // Resolves a preset choice to an absolute time in the given zone at the moment of the tap, and
    // hands it to onPick as epoch milliseconds.
    onPick(ReminderTimes.at(choice, Instant.now(), id).toEpochMilli())
}

/** Deep-link to the system page that lets the user allow exact alarms. */
private fun openExactAlarmSettings(
    scope: ColumnScope,
    context: Context,
) {
    // Any failure to launch the settings page, such as no activity handling the intent, is
    // swallowed, so the tap simply does nothing.
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    }
}

/**
 * Confirm button for the time picker: only shown while the picker is open,
 * and enabled only when the picked time is allowed.
 */
@Composable
private fun pickTimeButton(instant: Instant, onPick: (Long) -> Unit, state: MutableState<Boolean>) {
    // Draws nothing while the picker is closed.
    if (isPickOpen(state)) {
        val now = Instant.now()
        // Checked at composition against the current instant; the button stays disabled for any
        // time pickAllowed rejects.
        val allowed = ReminderTimes.pickAllowed(instant, now)
        TextButton(
            onClick = { onPick(instant.toEpochMilli()) },
            enabled = allowed,
            content = { Text(stringResource(R.string.remind_at_a_time)) },
        )
    }
}

private fun isPickOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPickOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Closes the time picker if it is open, otherwise dismisses the dialog. */
private fun dismissOrClosePicker(onDismiss: () -> Unit, state: MutableState<Boolean>) {
    // While the picker is open, dismissing only returns to the choices; onDismiss is reached only
    // from the choices view.
    if (isPickOpen(state)) {
        setPickOpen(state, false)
    } else {
        onDismiss()
    }
}

/**
 * Lists the reminder choices with their due times, a button to pick a custom
 * time, and notes about inexact alarms, disabled alerts and where reminders are kept.
 */
@Composable
fun RemindMeChoices(
    now: Instant,
    zone: ZoneId,
    exact: Boolean,
    alertsOn: Boolean,
    onChoice: (ReminderChoice) -> Unit,
    onPickTime: () -> Unit,
    onAllowExact: (() -> Unit)?,
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // One button per ReminderChoice entry, in declaration order. Each shows its label over its
        // due time, and both come from the same now and zone passed in.
        ReminderChoice.entries.forEach { choice ->
            val label = ReminderTimes.label(choice, now, zone)
            val due = AndroidReminders.dueLabel(context, ReminderTimes.at(choice, now, zone), now, zone, exact)
            // The spoken description joins the label and the due line, so a screen reader hears
            // both from the single button.
            val contentDescription = "$label, $due"
            TextButton(
                onClick = { onChoice(choice) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(
                        mergeDescendants = false,
                    ) { this.contentDescription = contentDescription },
                content = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(label)
                        Text(
                            due,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppType.labelMedium,
                        )
                    }
                },
            )
        }
        TextButton(
            onClick = onPickTime,
            modifier = Modifier.fillMaxWidth(),
            content = { Text(stringResource(R.string.remind_at_a_time)) },
        )
        // The inexact note appears whenever exact alarms are unavailable, but the allow button
        // appears only when the caller supplies onAllowExact.
        if (!exact) {
            Text(
                stringResource(R.string.you_reminders_inexact),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
            if (onAllowExact != null) {
                TextButton(
                    onClick = onAllowExact,
                    content = { Text(stringResource(R.string.allow_exact_alarms)) },
                )
            }
        }
        // Shown when alerts are off.
        if (!alertsOn) {
            Text(
                stringResource(R.string.you_reminders_alerts_off),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
        // This note is always shown, whatever the permission and alert state.
        Text(
            stringResource(R.string.you_reminders_kept_here),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
}

// Composes the reminder time picker: a day-earlier / day-later stepper, a
// time-of-day stepper, quick-pick chips and a summary line. Pure controls; the
// caller owns `picked`.
@Composable
fun ReminderPickContent(
    picked: Pair<LocalDate, Int>,
    now: Instant,
    zone: ZoneId,
    exact: Boolean,
    onChange: (Pair<LocalDate, Int>) -> Unit,
) {
    val context = LocalContext.current
    val (date, minutes) = picked
    val instant = ReminderTimes.picked(date, minutes, zone)
    // The day label is the part of dueLabel's text before " at "; if the text has no " at ",
    // substringBefore returns it whole. Exact is passed as true here, independent of the real
    // permission.
    val pickedLabel = AndroidReminders.dueLabel(context, instant, now, zone, true).substringBefore(" at ")
    // Formats the minute of day with the same label function quiet hours use, so both show times
    // identically.
    val timeLabel = QuietHoursSchedule.label(minutes)
    // Strings are resolved up front because the semantics blocks below are not composable and
    // cannot call stringResource.
    val dayEarlierDesc = stringResource(R.string.you_day_earlier)
    val dayLaterDesc = stringResource(R.string.you_day_later)
    val dayLive = stringResource(R.string.you_day_description, pickedLabel)
    val timeEarlierDesc = stringResource(R.string.you_time_earlier)
    val timeLaterDesc = stringResource(R.string.you_time_later)
    val timeLive = stringResource(R.string.you_time_description, timeLabel)
    val quick9am = stringResource(R.string.you_quick_9am)
    val quickNoon = stringResource(R.string.you_quick_noon)
    val quick6pm = stringResource(R.string.you_quick_6pm)
    val quick9pm = stringResource(R.string.you_quick_9pm)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Day stepper.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.you_day), modifier = Modifier.weight(1f))
            // The earlier-day button is disabled once the picked date is today or earlier in the
            // given zone, so stepping cannot enter past days. The later-day button has no limit.
            val earlierLimit = date.isAfter(now.atZone(zone).toLocalDate())
            OutlinedButton(
                onClick = remember(onChange, date, minutes) { { reminderPickPreviousDay(onChange, date, minutes) } },
                enabled = earlierLimit,
                modifier = Modifier.semantics { contentDescription = dayEarlierDesc },
            ) {
                Text("−")
            }
            Text(
                pickedLabel,
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .semantics { contentDescription = dayLive },
                fontWeight = FontWeight.SemiBold,
            )
            OutlinedButton(
                onClick = remember(onChange, date, minutes) { { reminderPickNextDay(onChange, date, minutes) } },
                modifier = Modifier.semantics { contentDescription = dayLaterDesc },
            ) {
                Text("+")
            }
        }
        // Time stepper.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.you_time), modifier = Modifier.weight(1f))
            // The time buttons have no bound here and move only the minute of day through
            // QuietHoursSchedule.shift; a result in the past is caught by the summary check below.
            OutlinedButton(
                onClick = remember(onChange, date, minutes) { { reminderPickEarlier(onChange, date, minutes) } },
                modifier = Modifier.semantics { contentDescription = timeEarlierDesc },
            ) {
                Text("−")
            }
            Text(
                timeLabel,
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .semantics { contentDescription = timeLive },
                fontWeight = FontWeight.SemiBold,
            )
            OutlinedButton(
                onClick = remember(onChange, date, minutes) { { reminderPickLater(onChange, date, minutes) } },
                modifier = Modifier.semantics { contentDescription = timeLaterDesc },
            ) {
                Text("+")
            }
        }
        // Quick picks.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Quick picks are minutes of day: 540 is 9:00, 720 is 12:00, 1080 is 18:00 and 1260 is
            // 21:00. Each keeps the picked date.
            listOf(
                540 to quick9am,
                720 to quickNoon,
                1080 to quick6pm,
                1260 to quick9pm,
            ).forEach { (quickMinutes, label) ->
                OutlinedButton(
                    onClick = remember(onChange, date, quickMinutes) { { reminderPickTime(onChange, date, quickMinutes) } },
                ) { Text(label) }
            }
        }
        // Validation / summary.
        val isValid = ReminderTimes.pickAllowed(instant, now)
        // When pickAllowed accepts the instant, the summary uses the real exact flag, unlike the
        // day label above; otherwise an error-coloured prompt asks for a future time.
        val summary = if (isValid) {
            val raw = ReminderTimes.dueLabel(instant, now, zone, exact)
            // Lower-cases only the first character so the phrase reads mid-sentence; a label
            // "Today at 21:00" would be inserted as "today at 21:00". An empty label is kept as
            // is.
            val phrase = if (raw.isEmpty()) raw else raw[0].lowercase() + raw.substring(1)
            stringResource(R.string.you_reminds_you, phrase)
        } else {
            stringResource(R.string.you_pick_future)
        }
        Text(
            summary,
            color = if (isValid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            fontSize = AppType.bodySmall,
        )
    }
}

/** How many minutes a single time-row tap nudges the moment. */
internal const val REMINDER_MEMO_STEP_MINUTES: Int = 15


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
        context: Context,
        book: ReminderBook,
        locked: Set<String>,
        unlocked: Boolean,
        now: Instant,
        zone: ZoneId,
        exact: Boolean,
        noteToSelf: String = "Note to self",
): List<ReminderRowView> {
    // Caches each chat's history by chatKey for this call only. A failed fetch caches an empty
    // list, so that chat is not asked again and its reminders get no snippet.
    val history = HashMap<String, List<ChatEntry>>()
    // Rows come out in due, then upcoming, then done order, following the book's lists, with one
    // row per reminder.
    return (book.due + book.upcoming + book.done).map { reminder ->
        val isLocked = reminder.chatId in locked
        // A row is concealed only when its chat is locked and the session is not unlocked. Locked
        // but unlocked rows still show content and pass isLocked on to display.
        val concealed = isLocked && !unlocked
        // A reminder captured on a row locks + conceals with the row, body included.
        val message = reminder.message
        // No fetch happens for concealed rows or for reminders without a message, so a concealed
        // chat's history is not loaded here.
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
                    // Takes the newest matching entry, the same choice rememberReminderHighlight
                    // makes with indexOfLast; a message no longer in the history gives a null
                    // snippet.
                    entries.lastOrNull { message.matches(it) }?.let { ChatRowPreview.snippet(it) }
                }
        val title =
                if (concealed) {
                    null
                } else {
                    // The title lookup is not cached and runs once per reminder; any exception
                    // becomes a null title.
                    runCatching {
                        if (reminder.group) {
                            SignalMessaging.group(reminder.chatId)?.name
                        } else if (reminder.chatId == SignalMessaging.myAccountId()) {
                            // A one-to-one chat whose id is the user's own account gets the
                            // note-to-self text instead of a contact name.
                            noteToSelf
                        } else {
                            // A contact falls back from display name to username, and an unknown
                            // contact gives null.
                            SignalMessaging.contact(reminder.chatId)?.let {
                                it.displayName ?: it.username
                            }
                        }
                    }
                            .getOrNull()
                }
        // display decides the final title and snippet from the looked-up values, the lock flags
        // and whether the reminder has a message; nulls from above are passed on for it to handle.
        val display =
                AndroidReminders.display(
                        context,
                        title,
                        reminder.group,
                        isLocked,
                        unlocked,
                        reminder.message == null,
                        snippet,
                )
        // For the due label, only upcoming rows pass the device's exact-alarm state; due and done
        // rows always pass true.
        ReminderRowView(
                id = reminder.id,
                title = display.title,
                snippet = display.snippet,
                due = AndroidReminders.dueLabel(
                        context,
                        Instant.ofEpochMilli(reminder.dueAt),
                        now,
                        zone,
                        exact || reminder.status != ReminderStatus.UPCOMING,
                ),
                status = reminder.status,
                heldQuietly = reminder.heldQuietly,
                conversationKey = reminder.chatKey(),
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
    // With no rows, only the empty text is shown, with no sections and no footer.
    if (rows.isEmpty()) {
        Text(
                stringResource(R.string.you_reminders_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sections always appear in due, upcoming, done order, whatever the order of rows. An
        // empty section is skipped by return@forEach, which moves on to the next status.
        listOf(
                        ReminderStatus.DUE to R.string.you_reminders_due,
                        ReminderStatus.UPCOMING to R.string.you_reminders_upcoming,
                        ReminderStatus.DONE to R.string.you_reminders_done,
                )
                .forEach { (status, labelRes) ->
                    val sectionRows = rows.filter { it.status == status }
                    if (sectionRows.isEmpty()) return@forEach
                    val label = stringResource(labelRes)
                    // The heading combines the section label with its row count, and is marked as
                    // a heading for accessibility navigation.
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
                // Only the first character is upper-cased and the rest of the title is kept; long
                // titles are cut to one line.
                Text(
                    text = view.title.replaceFirstChar { it.uppercase() },
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                view.snippet?.let {
                    Text(it, fontSize = AppType.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 2)
                }
                // Rows held during quiet hours get the quiet-hours note appended to the due line
                // after a middle dot.
                val held = if (view.heldQuietly) " · ${stringResource(R.string.you_during_quiet_hours)}" else ""
                Text(
                    text = "${view.due}$held",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Every action passes the reminder id; Open finds the reminder's chat and message
                // from it.
                TextButton(onClick = { onOpen(view.id) }) { Text(stringResource(R.string.you_open)) }
                // Done reminders offer only Open and Delete.
                if (view.status != ReminderStatus.DONE) {
                    TextButton(onClick = { onSnooze(view.id) }) {
                        // The same snooze callback is labelled Snooze for due rows and Change time
                        // for upcoming ones.
                        Text(
                            if (view.status == ReminderStatus.DUE) stringResource(R.string.you_snooze)
                            else stringResource(R.string.you_change_time)
                        )
                    }
                    TextButton(onClick = { onDone(view.id) }) { Text(stringResource(R.string.you_done)) }
                }
                // The first tap only switches the label to the confirm text, and only a tap while
                // armed calls onDelete. The armed state lasts until the reminder id changes or the
                // row leaves composition.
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

/**
 * Shows the full reminder list and stacks a snooze picker over it when a row's snooze is tapped.
 */
@Composable
fun RemindersDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val book by AndroidReminders.state(context).collectAsState()
    // remember keeps one flow object across recompositions, so collectAsState does not resubscribe
    // each time.
    val lockedChatsFlow = remember { AndroidLockedChats.get(context.applicationContext).state }
    val lockedChats by lockedChatsFlow.collectAsState()
    val unlocked by LockedChatsSession.unlocked.collectAsState()
    val snoozeTarget = remember { mutableStateOf<String?>(null) }
    val signalState by SignalMessaging.state.collectAsState()
    // The revision is 0 until the Signal state is Ready. It is a key of the rows below, so each
    // change refetches titles and snippets.
    val revision = (signalState as? SignalState.Ready)?.revision ?: 0
    val noteToSelf = stringResource(R.string.you_note_to_self)
    // Read during composition because the snooze callback runs outside it and cannot call
    // stringResource.
    val changeFailed = stringResource(R.string.you_reminder_change_failed)
    // Instant.now() and canExact are taken when rows are built, so due labels stay as computed
    // until one of these keys changes.
    val rows = remember(book, lockedChats, unlocked, revision, noteToSelf) {
        // Until the locked-chat list has loaded, every chat with a reminder counts as locked.
        val lockedIds = if (lockedChats.ready) {
            lockedChats.ids
        } else {
            // A book that has not loaded gives no ids here and an empty ReminderBook below, so the
            // list shows the empty text.
            book?.reminders?.map { it.chatId }?.toSet() ?: emptySet()
        }
        // Unlocked is passed as true only once the locked list is ready, so before that every
        // reminder row is concealed.
        reminderRows(
            context,
            book ?: ReminderBook(),
            lockedIds,
            unlocked && lockedChats.ready,
            Instant.now(),
            ZoneId.systemDefault(),
            ReminderAlarms.canExact(context),
            noteToSelf,
        )
    }
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) {
                Text(stringResource(R.string.close))
            }
        },
        title = { Text(stringResource(R.string.you_reminders)) },
        text = { remindersDialogBody(rows, onClose, context, snoozeTarget) },
    )
    val snoozing = snoozeTarget.value
    // A non-null snoozeTarget is the id of the reminder being rescheduled; the nested
    // RemindMeDialog closes by clearing it.
    if (snoozing != null) {
        RemindMeDialog(
            stringResource(R.string.you_remind_me_again),
            { snoozeTarget.value = null },
            { at -> remindersDialogSnooze(context, snoozing, changeFailed, snoozeTarget, at) },
        )
    }
}

@Composable
private fun remindersDialogBody(
    list: List<ReminderRowView>,
    onClose: () -> Unit,
    context: Context,
    state: MutableState<String?>
) {
    // The body is capped at 560 dp and scrolls beyond that.
    Column(modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState())) {
        // Open records the request with ReminderOpenRequests and closes this dialog. Snooze only
        // stores the id, so RemindersDialog shows its picker; done and delete go straight to the
        // store.
        RemindersListContent(list, { id ->
            ReminderOpenRequests.open(id)
            onClose()
        }, { id ->
            state.value = id
        }, { id ->
            AndroidReminders.markDone(context, id)
        }, { id ->
            AndroidReminders.delete(context, id)
        })
    }
}

private fun remindersDialogSnooze(
    context: Context,
    s: String,
    s1: String,
    state: MutableState<String?>,
    l: Long
) {
    // The target is cleared before snooze is called, so the picker closes whether or not
    // rescheduling succeeds; a false result only adds the failure toast.
    state.value = null
    if (!AndroidReminders.snooze(context, s, l)) {
        Toast.makeText(context, s1, Toast.LENGTH_SHORT).show()
    }
}

/** Brings the reminder book up to date: loads it and drops what has run its course. */
private fun refreshReminders(context: Context) {
    // The cut-off is System.currentTimeMillis() at the call, and ReminderBook.prune decides which
    // reminders fall before it.
    AndroidReminders.update(context) { it.prune(System.currentTimeMillis()) }
}

@Composable
fun RemindersHeaderBell() {
    val context = LocalContext.current
    val remindersState = AndroidReminders.state(context).collectAsState()
    LaunchedEffect(Unit) {
        // Runs once each time the bell enters composition, on Dispatchers.IO rather than the main
        // thread.
        withContext(Dispatchers.IO) {
            refreshReminders(context)
        }
    }
    val book = remindersState.value
    // A book that has not loaded yet counts as zero pending.
    val pending = book?.pendingCount ?: 0
    var open by remember { mutableStateOf(false) }
    // The bell hides when nothing is pending, but open is separate state. If pending drops to zero
    // while the dialog is shown, the dialog stays until it is closed.
    if (pending > 0) {
        RemindersBellView(count = pending, onClick = { open = true })
    }
    if (open) {
        RemindersDialog(onClose = { open = false })
    }
}

@Composable
fun RemindersBellView(count: Int, onClick: () -> Unit) {
    // count is given twice: once to choose the plural form and once as the format argument.
    val notifDesc = pluralStringResource(
        R.plurals.you_reminders_bell,
        count,
        count,
    )
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = notifDesc },
    ) {
        BadgedBox(
            badge = {
                Badge {
                    // Counts above two digits are shown as "99+".
                    Text(if (count > 99) "99+" else count.toString())
                }
            },
        ) {
            // The icon has no description of its own; the button's semantics carry the spoken
            // count.
            Icon(Icons.Filled.Notifications, contentDescription = null)
        }
    }
}

@Composable
fun remindersSummary(book: ReminderBook?): String {
    // A null book and an empty one both give the none text.
    val pending = book?.pendingCount ?: 0
    return if (pending == 0) {
        stringResource(R.string.you_reminders_none)
    } else {
        pluralStringResource(
            R.plurals.you_reminders_pending,
            pending,
            pending,
        )
    }
}
