package com.renvotro.midnightmessenger.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Schedules reminders with the alarm clock.
 *
 * Exact "while idle" delivery is used when the app may schedule exact alarms; without that
 * permission it falls back to an inexact alarm rather than refusing to schedule.
 *
 * Only one alarm is ever registered, under a single request code: each call to [schedule]
 * replaces the previous one, or cancels it when there is nothing left to wait for.
 */
object ReminderAlarms {
    /**
     * One request code for every alarm, so each schedule replaces the previous alarm instead of
     * adding a second one.
     */
    private const val REQUEST = 4599

    /** Whether exact delivery is available. Always true below Android 12. */
    fun canExact(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val manager = context.getSystemService(AlarmManager::class.java) ?: return false
        return manager.canScheduleExactAlarms()
    }

    /** Point the alarm at [at] (wall-clock milliseconds), or cancel it when null (nothing left to remind about). */
    fun schedule(context: Context, at: Long?) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        // cancel and replace match a PendingIntent by request code and by intent action and
        // component (extras are ignored), so these must stay the same on every call.
        val intent = Intent(context, ReminderAlarmReceiver::class.java).setAction("com.renvotro.midnightmessenger.REMINDER_DUE")
        val pending = PendingIntent.getBroadcast(
            context, REQUEST, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        if (at == null) {
            manager.cancel(pending)
            return
        }

        // Exact-alarm permission can be withdrawn between the canExact check and the call, so the
        // SecurityException is still caught.
        try {
            if (canExact(context)) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (_: SecurityException) {
            // Exact alarms refused: fall back rather than crash.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }
}
