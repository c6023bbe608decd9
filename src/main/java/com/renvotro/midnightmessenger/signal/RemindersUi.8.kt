package com.renvotro.midnightmessenger.signal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.AndroidReminders
import com.renvotro.midnightmessenger.notifications.ReminderBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RemindersHeaderBell() {
    val context = LocalContext.current
    val remindersState = AndroidReminders.state(context).collectAsState()
    // Keyed on Unit, so the refresh runs once each time the bell enters composition, not on every
    // recomposition. IO keeps the work off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            refreshReminders(context)
        }
    }
    val book = remindersState.value
    // A null book counts as zero pending, so the bell stays hidden until a book is available.
    val pending = book?.pendingCount ?: 0
    var open by remember { mutableStateOf(false) }
    if (pending > 0) {
        RemindersBellView(count = pending, onClick = { open = true })
    }
    // The dialog has its own flag, so it stays open even if the pending count drops to zero and
    // the bell disappears.
    if (open) {
        RemindersDialog(onClose = { open = false })
    }
}

@Composable
fun RemindersBellView(count: Int, onClick: () -> Unit) {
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
            // Null because the button's semantics already carry the plural description; a second
            // label would be read twice.
            Icon(Icons.Filled.Notifications, contentDescription = null)
        }
    }
}

@Composable
fun remindersSummary(book: ReminderBook?): String {
    val pending = book?.pendingCount ?: 0
    // Zero uses its own string rather than the plural resource.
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
