package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.notifications.AndroidReminders

// Fires any due reminders; a failure is swallowed.
internal suspend fun fireDueReminders(context: Context) {
    // Passing applicationContext keeps the call from holding an Activity's context.
    runCatching { AndroidReminders.fireDue(context.applicationContext) }
}
