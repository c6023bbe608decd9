/*
 * Runs alert scenarios against Robolectric's notification and alarm managers. The first test holds
 * a carrier text under Do Not Disturb, collects it in a digest, and posts that digest once quiet
 * ends. It then repeats the hold using a scheduled window alone. The second test schedules a
 * reminder, fires its alarm by rebroadcasting the alarm's saved intent, and follows the posted
 * alert's content intent and Done action.
 */
package com.renvotro.midnightmessenger.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 25 (Do Not Disturb holds a text's alert and a digest follows) and job 26 (a reminder's
 *  alarm, its alert, and the alert's Done action). */
@RunWith(AppRunner::class)
class AlertsTest {
    /**
     * A getter, so each read fetches the notification manager's shadow afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun doNotDisturbHoldsTheTextAlertThenPostsADigest() = runBlocking {
        Phone.install()
        SmsNotifications.setEnabled(app, true)
        // Clears any digest left by earlier runs so the chat-id set below holds only this text.
        AndroidQuietHours.clearDigest(app)
        AndroidQuietHours.turnOnDnd(app, DoNotDisturb.Length.ONE_HOUR)
        // post reports true, yet nothing reaches the notification manager; the hold appears as
        // chat id "carrier:4242" in the digest.
        assertTrue(SmsNotifications.post(app, 4242))
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(setOf("carrier:4242"), AndroidQuietHours.load(app).digest.chatIds)
        // Nothing is summed up while it is still quiet.
        AndroidQuietHours.postDigestIfReady(app)
        assertEquals(0, notifications.allNotifications.size)
        AndroidQuietHours.turnOffDnd(app)
        AndroidQuietHours.postDigestIfReady(app)
        val digest = notifications.allNotifications.single()
        assertEquals(AndroidQuietHours.DIGEST_CHANNEL, digest.channelId)
        // With one chat held, the digest text is only checked to contain "1".
        assertTrue(digest.extras.getCharSequence("android.text").toString().contains("1"))
        // Posted once per digest.
        AndroidQuietHours.postDigestIfReady(app)
        assertEquals(1, notifications.allNotifications.size)
        // The schedule alone: inside tonight's window the next text is held too.
        AndroidQuietHours.clearDigest(app)
        val now = java.time.ZonedDateTime.now()
        val minute = now.hour * 60 + now.minute
        // The window opens 30 minutes before now and closes 30 after, wrapped to minutes of the
        // day; at 23:50, minute 1430 gives start 1400 and end floorMod(1460, 1440) = 20, a window
        // crossing midnight.
        AndroidQuietHours.setSettings(app, QuietHoursSettings(enabled = true, startMinute = Math.floorMod(minute - 30, 1440), endMinute = Math.floorMod(minute + 30, 1440)))
        assertTrue(AndroidQuietHours.isActive(app))
        assertEquals(QuietDecision.HOLD, AndroidQuietHours.decide(app, QuietAlertKind.CARRIER_TEXT, "carrier:4243", null, false))
        // Under the same window a call still alerts while a carrier text is held.
        assertEquals(QuietDecision.ALERT, AndroidQuietHours.decide(app, QuietAlertKind.CALL, null, null, false))
        // Restores default settings so later tests don't run inside quiet hours.
        AndroidQuietHours.setSettings(app, QuietHoursSettings())
        // Ends the runBlocking block with Unit so the test function returns Unit whatever the last
        // call returns.
        Unit
    }

    @Test
    fun reminderAlarmPostsTheAlertAndDoneClosesIt() {
        // Due 300 ms ahead; the sleep of 400 ms below puts the due time in the past before the
        // alarm is fired by hand.
        val dueAt = System.currentTimeMillis() + 300
        val reminder = AndroidReminders.add(app, "carrier:77", false, null, dueAt)!!
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The scheduled alarm's trigger time must equal dueAt exactly.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(dueAt, alarm.triggerAtMs)
        Thread.sleep(400)
        // The alarm goes off.
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        // The alert may not exist right after the broadcast, so the test waits for the first
        // notification.
        val alert = await("the reminder alert") { notifications.allNotifications.firstOrNull() }
        val open = shadowOf(alert.contentIntent).savedIntent
        assertEquals("com.renvotro.midnightmessenger.OPEN_REMINDER", open.action)
        assertEquals(reminder.id, open.getStringExtra("reminderId"))
        // Its Done action.
        app.sendBroadcast(shadowOf(alert.actions[0].actionIntent).savedIntent)
        await("done") { AndroidReminders.load(app).reminders.single { it.id == reminder.id }.takeIf { it.status == ReminderStatus.DONE } }
        // Compares by identity, so the same alert object must no longer be among the
        // notifications.
        assertFalse(notifications.allNotifications.any { it === alert })
    }
}
