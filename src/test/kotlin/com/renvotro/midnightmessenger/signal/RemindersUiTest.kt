/*
 * Calls the message sheet's reminder helper for a time one hour ahead. It then checks the two
 * places the helper writes to: the stored reminder list, and the alarm that Robolectric's
 * AlarmManager shadow records.
 */
package com.renvotro.midnightmessenger.signal

import android.app.AlarmManager
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.notifications.AndroidReminders
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** "Remind me" from the message sheet: the reminder is filed and an alarm is set for its time. */
@RunWith(AppRunner::class)
class RemindersUiTest {
    @Test
    fun remindMeFilesTheReminderAndSetsTheAlarm() {
        // One hour ahead: 3,600,000 ms past the test's clock reading.
        val at = System.currentTimeMillis() + 3_600_000L
        assertTrue(remindAbout(ctx, "peer-1", false, null, at))
        assertEquals(listOf("peer-1" to at), AndroidReminders.load(ctx).upcoming.map { it.chatId to it.dueAt })
        // The alarm the shadow recorded must trigger at exactly the reminder's due time.
        assertEquals(at, shadowOf(ctx.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.triggerAtTime)
    }
}
