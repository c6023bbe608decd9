package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.notifications.ReminderStatus

/** One reminder prepared for the settings screen. */
// A reminder prepared for one row of the reminders list: its id, display
// text, due time as text, status and whether it is held quietly.
data class ReminderRowView(
    val id: String,
    val title: String,
    val snippet: String?,
    val due: String,
    val status: ReminderStatus,
    val heldQuietly: Boolean,
    /** The chat the row opens: a person's id, or "group:<id>". */
    val conversationKey: String,
)
