package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.QuietHoursSchedule
import com.renvotro.midnightmessenger.notifications.ReminderTimes
import com.renvotro.midnightmessenger.ui.AppType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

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
    val (date, minutes) = picked
    val instant = ReminderTimes.picked(date, minutes, zone)
    // Always asks for the exact label, then keeps only the text before " at " so the stepper shows
    // the day alone; a label without " at " is kept whole.
    val pickedLabel = ReminderTimes.dueLabel(instant, now, zone, true).substringBefore(" at ")
    val timeLabel = QuietHoursSchedule.label(minutes)
    val dayEarlierDesc = stringResource(R.string.you_day_earlier)
    val dayLaterDesc = stringResource(R.string.you_day_later)
    // These descriptions carry the current day and time so screen readers announce the value
    // itself rather than only the "−" and "+" glyphs.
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
            // The minus button is enabled only while the picked date is after today in `zone`, so
            // stepping back stops at today.
            val earlierLimit = date.isAfter(now.atZone(zone).toLocalDate())
            // Each click lambda is remembered with onChange, date and minutes as keys, so it is
            // rebuilt when any of them changes and never acts on a stale pick.
            OutlinedButton(
                onClick = remember(onChange, date, minutes) { { reminderDayEarlierClick(onChange, date, minutes) } },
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
                onClick = remember(onChange, date, minutes) { { reminderDayLaterClick(onChange, date, minutes) } },
                modifier = Modifier.semantics { contentDescription = dayLaterDesc },
            ) {
                Text("+")
            }
        }
        // Time stepper.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.you_time), modifier = Modifier.weight(1f))
            OutlinedButton(
                onClick = remember(onChange, date, minutes) { { reminderTimeEarlierClick(onChange, date, minutes) } },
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
                onClick = remember(onChange, date, minutes) { { reminderTimeLaterClick(onChange, date, minutes) } },
                modifier = Modifier.semantics { contentDescription = timeLaterDesc },
            ) {
                Text("+")
            }
        }
        // Quick picks.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Values are minutes after midnight: 540 = 9×60, 720 = 12×60, 1080 = 18×60, 1260 =
            // 21×60. Each chip's remember is keyed on its own minutes.
            listOf(
                540 to quick9am,
                720 to quickNoon,
                1080 to quick6pm,
                1260 to quick9pm,
            ).forEach { (quickMinutes, label) ->
                OutlinedButton(
                    onClick = remember(onChange, date, quickMinutes) { { reminderQuickPickClick(onChange, date, quickMinutes) } },
                ) { Text(label) }
            }
        }
        // Validation / summary.
        val isValid = ReminderTimes.pickAllowed(instant, now)
        // Here the caller's `exact` flag decides the label's form, unlike the day label above,
        // which always passes true.
        val summary = if (isValid) {
            val raw = ReminderTimes.dueLabel(instant, now, zone, exact)
            // Lowercases the first character so the label reads mid-sentence; the empty check
            // keeps raw[0] from throwing.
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
