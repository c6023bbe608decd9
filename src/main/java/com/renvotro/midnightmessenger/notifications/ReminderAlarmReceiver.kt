/*
 * Moves reminder broadcasts onto a background coroutine. The done and snooze actions act on the
 * reminder named by the reminderId extra, and any other action fires whatever reminders are due.
 */
package com.renvotro.midnightmessenger.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fired by the reminder alarm, and by the reminder's done and snooze actions.
 * The receiver hands off to [AndroidReminders] and finishes the broadcast.
 */
class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // goAsync keeps the broadcast pending after onReceive returns, until finish is called
        // below.
        val pending = goAsync()
        scope.launch {
            try {
                val id = intent.getStringExtra("reminderId")
                // A done or snooze intent with no reminderId does nothing; it never falls through
                // to fireDue.
                when (intent.action) {
                    "com.renvotro.midnightmessenger.REMINDER_DONE" ->
                        id?.let { AndroidReminders.markDone(appContext, it) }
                    "com.renvotro.midnightmessenger.REMINDER_SNOOZE" -> id?.let {
                        // Snooze reuses the one-hour pause length, so a current time of 1,000,000
                        // ms gives a new due time of 4,600,000.
                        AndroidReminders.snooze(
                            appContext,
                            it,
                            System.currentTimeMillis() + QuietHoursSettings.PAUSE_MS,
                        )
                    }
                    // The alarm itself.
                    else -> AndroidReminders.fireDue(appContext)
                }
            } catch (_: Exception) {
                // Nothing worth crashing a broadcast over.
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling this shared scope for later
     * broadcasts.
     */
    private companion object {
        /** A broadcast has no scope of its own to attach to. */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
