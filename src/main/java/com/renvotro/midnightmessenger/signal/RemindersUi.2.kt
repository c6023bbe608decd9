package com.renvotro.midnightmessenger.signal

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.ReminderAlarms
import com.renvotro.midnightmessenger.notifications.ReminderTimes
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import java.time.Instant
import java.time.ZoneId

/** Reminder dialog: shows the reminder choices, or the date and time picker once picking is on. */
@Composable
fun RemindMeDialog(
    title: String = stringResource(R.string.you_remind_me),
    onClose: () -> Unit,
    onPick: (Long) -> Unit,
) {
    val context = LocalContext.current
    // Read once when the dialog first composes and never re-read, so granting the permission while
    // it stays open does not change this value.
    val canExact = remember { ReminderAlarms.canExact(context) }
    val notificationsEnabled = remember {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    // Starts false, so the choices list shows first. While picking, the dismiss button goes back
    // to the choices instead of closing.
    val picking = remember { mutableStateOf(false) }
    // Active zone + "now" are stable for the dialog's lifetime, so cache them.
    val now = remember { Instant.now() }
    val zone = remember { ZoneId.systemDefault() }
    // Picked date and time, starting from ReminderTimes.pickStart.
    val dateTime = remember { mutableStateOf(ReminderTimes.pickStart(now, zone)) }
    // Recomputed on every recomposition from the current picked date and time. The confirm button
    // sends exactly this instant.
    val previewTime = ReminderTimes.picked(
        dateTime.value.first,
        dateTime.value.second,
        zone,
    )
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (picking.value) {
                // Shown only while picking. Choices from the list report through onChoicePicked
                // with no confirm step.
                TextButton(
                    onClick = { onPick(previewTime.toEpochMilli()) },
                ) { Text(stringResource(R.string.action_remind)) }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (picking.value) picking.value = false else onClose() }) {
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
                    // Here onCancel switches to the picker rather than closing the dialog.
                    RemindMeChoices(
                        now = now,
                        zone = zone,
                        canExact = canExact,
                        notificationsEnabled = notificationsEnabled,
                        onPick = { choice -> onChoicePicked(onPick, zone, choice) },
                        onCancel = { picking.value = true },
                        // Null below Android 12 (no such permission) or when exact alarms are already granted.
                        openSettings = if (canExact || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) null else ({
                            openAlarmSettings(context)
                        }),
                    )
                } else {
                    // dateTime is remembered at dialog level, so edits survive going back to the
                    // choices and returning.
                    ReminderPickContent(
                        dateTime = dateTime.value,
                        now = now,
                        zone = zone,
                        canExact = canExact,
                        onChange = { dateTime.value = it },
                    )
                }
            }
        },
    )
}
