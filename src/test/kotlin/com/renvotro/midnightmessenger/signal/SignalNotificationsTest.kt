/*
 * Calls SignalNotifications.post directly with ChatEntry lists and reads Robolectric's shadow of
 * the NotificationManager. Posts keep adding to one notification's number until cancel resets it,
 * and appOnScreen set to true suppresses posting. appOnScreen is shared static state, so leave()
 * clears it after each test.
 */
package com.renvotro.midnightmessenger.signal

import android.app.NotificationManager
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** New-message alerts: one notification whose count grows while it shows; none while the app is looked at. */
@RunWith(AppRunner::class)
class SignalNotificationsTest {
    private val manager get() = ctx.getSystemService(NotificationManager::class.java)
    /**
     * Entries differ only in their time, all from the same sender and all incoming.
     */
    private fun entry(at: Long) = ChatEntry("peer-1", false, "hi", null, null, at)

    @After
    fun leave() { SignalNotifications.appOnScreen = false }

    @Test
    fun countGrowsWhileTheAlertShows() {
        SignalNotifications.post(ctx, listOf(entry(1), entry(2)))
        SignalNotifications.post(ctx, listOf(entry(3)))
        // Two entries and then one more give number 3 on a single notification.
        assertEquals(3, shadowOf(manager).allNotifications.single().number)
        SignalNotifications.cancel(ctx)
        SignalNotifications.post(ctx, listOf(entry(4)))
        // After cancel the count restarts from the new batch alone, 1 here.
        assertEquals(1, shadowOf(manager).allNotifications.single().number)
    }

    @Test
    fun appOnScreenGetsNoNotification() {
        SignalNotifications.appOnScreen = true
        SignalNotifications.post(ctx, listOf(entry(1)))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
