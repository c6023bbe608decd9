package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidLockedChats
import com.renvotro.midnightmessenger.data.LockedChatsSession
import com.renvotro.midnightmessenger.notifications.AndroidReminders
import com.renvotro.midnightmessenger.notifications.ReminderAlarms
import com.renvotro.midnightmessenger.notifications.ReminderBook
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import java.time.Instant
import java.time.ZoneId

@Composable
fun RemindersDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val book by AndroidReminders.state(context).collectAsState()
    // remember keeps one flow instance, so recomposition doesn't restart collection.
    val lockedChatsFlow = remember { AndroidLockedChats.get(context.applicationContext).state }
    val lockedChats by lockedChatsFlow.collectAsState()
    val unlocked by LockedChatsSession.unlocked.collectAsState()
    val snoozeTarget = remember { mutableStateOf<String?>(null) }
    val signalState by SignalMessaging.state.collectAsState()
    // The value is 0 while not Ready. Any revision change re-keys the rows.
    val revision = (signalState as? SignalState.Ready)?.revision ?: 0
    val noteToSelf = stringResource(R.string.you_note_to_self)
    // This is resolved here because the snooze callback runs outside composition, where
    // stringResource cannot be called.
    val changeFailed = stringResource(R.string.you_reminder_change_failed)
    // Rows are rebuilt only when one of these keys changes. Instant.now() and the exact-alarm
    // check are read only at that point, so times stay fixed while the dialog sits idle.
    val rows = remember(book, lockedChats, unlocked, revision, noteToSelf) {
        // Until the locked-chat list has loaded, every chat with a reminder counts as locked.
        val lockedIds = if (lockedChats.ready) {
            lockedChats.ids
        } else {
            book?.reminders?.map { it.chatId }?.toSet() ?: emptySet()
        }
        // Unlocked counts only once the locked list is ready, which matches the
        // treat-all-as-locked fallback above.
        reminderRows(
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
    // The picker stacks over the list only while a reminder id is pending.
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
    Column(modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState())) {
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
    // The target is cleared first, so the picker closes even when the snooze fails.
    state.value = null
    // A false result means the snooze was not applied, so only a short toast reports it.
    if (!AndroidReminders.snooze(context, s, l)) {
        Toast.makeText(context, s1, Toast.LENGTH_SHORT).show()
    }
}
