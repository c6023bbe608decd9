package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.ReminderChoice
import com.renvotro.midnightmessenger.notifications.ReminderTimes
import com.renvotro.midnightmessenger.ui.AppType
import java.time.Instant
import java.time.ZoneId

/**
 * Due time is computed from the clock at tap time, so it can differ from the times shown in the
 * list, which used the `now` passed in.
 */
private fun onReminderChoiceSelected(onPick: (Long) -> Unit, id: ZoneId, choice: ReminderChoice) {
    onPick(ReminderTimes.at(choice, Instant.now(), id).toEpochMilli())
}

/** Deep-link to the system page that lets the user allow exact alarms. */
private fun openExactAlarmSettings(
    scope: ColumnScope,
    context: Context,
) {
    // startActivity throws if no activity handles this intent. The failure is swallowed, so the
    // tap then does nothing.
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
    if (isPickOpen(state)) {
        val now = Instant.now()
        // Whether the time is allowed is judged against the clock at each recomposition. The click
        // handler passes the instant without checking it again.
        val allowed = ReminderTimes.pickAllowed(instant, now)
        TextButton(
            onClick = { onPick(instant.toEpochMilli()) },
            enabled = allowed,
            content = { Text(stringResource(R.string.remind_at_a_time)) },
        )
    }
}

/** Closes the time picker if it is open, otherwise dismisses the dialog. */
private fun dismissOrClosePicker(onDismiss: () -> Unit, state: MutableState<Boolean>) {
    // Dismissing while the picker is open only closes the picker, so the dialog stays up.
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
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Buttons appear in the declaration order of ReminderChoice.
        ReminderChoice.entries.forEach { choice ->
            val label = ReminderTimes.label(choice, now, zone)
            // Label and due text share the same `now`, so both describe one moment. `exact` is
            // passed through to the due wording.
            val due = ReminderTimes.dueLabel(ReminderTimes.at(choice, now, zone), now, zone, exact)
            // Screen readers announce the label and the due time together as one description.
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
        // The note only appears when exact alarms are unavailable. The allow button also needs a
        // non-null handler.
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
        // This note is shown unconditionally.
        Text(
            stringResource(R.string.you_reminders_kept_here),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
}
