package com.renvotro.midnightmessenger

import android.content.Context

import com.renvotro.midnightmessenger.notifications.AndroidReminders
import com.renvotro.midnightmessenger.notifications.Reminder

/** Find the reminder with the given id. Returns null if loading fails. */
fun findReminder(reminderContext: Context, id: String): Reminder? =
    runCatching { AndroidReminders.load(reminderContext).find(id) }.getOrNull()
