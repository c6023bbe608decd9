/*
 * Runs a live-location share end to end against the test relay: sign up, start a one-hour share to
 * a fresh peer, feed one fix, then stop every share. The share list kept by SignalMessaging and
 * the system's active notifications are both read after each step, so the calls must run in this
 * order.
 */
package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.LiveLocation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job: live location — sharing shows the ongoing notification, fixes go to the peer, and "stop all" ends it. */
@RunWith(AppRunner::class)
class LiveLocationEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val nm = context.getSystemService(NotificationManager::class.java)!!

    @Test
    fun sharingShowsTheNotificationUntilStopped() = runBlocking {
        // Without this grant, posting the ongoing notification checked below could be blocked.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestAccounts.signUp(context)
        val peer = TestAccounts.peer()
        // startLiveLocation answers null when the share started, so any returned value fails the
        // test before the share list is read.
        assertNull(SignalMessaging.startLiveLocation(context, peer.accountId, LiveLocation.Duration.HOUR_1, LiveLocation.Precision.AREA_1600M))
        assertEquals(1, SignalMessaging.liveLocationShares().size)
        assertTrue(nm.activeNotifications.any { it.id == 68775 })
        LiveLocationEngine.onFix(context, 52.37, 4.89, 10.0)
        assertTrue(SignalMessaging.liveLocationShares().isNotEmpty())
        // stopAll must both empty the share list and cancel the notification, as the two checks
        // after it require.
        LiveLocationEngine.stopAll(context)
        assertTrue(SignalMessaging.liveLocationShares().isEmpty())
        assertFalse(nm.activeNotifications.any { it.id == 68775 })
    }
}
