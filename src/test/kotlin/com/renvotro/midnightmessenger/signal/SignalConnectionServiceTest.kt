/*
 * Checks the opt-in foreground connection end to end. After sign-up and loading UnifiedPush wake
 * state, enabling it must start SignalConnectionService and report READY_BACKGROUND. A service
 * created through Robolectric must then turn a peer's text into an alert, and it is destroyed in
 * finally so it never outlives the test.
 */
package com.renvotro.midnightmessenger.signal

import android.app.Application
import android.app.NotificationManager
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** "Ring when I'm closed": the opt-in foreground connection long-polls the relay and alerts on mail. */
@RunWith(AppRunner::class)
class SignalConnectionServiceTest {
    @Test
    fun openConnectionAlertsOnMailWhileClosed() = runBlocking {
        val me = signUp()
        UnifiedPushWake.load(ctx)
        SignalConnectionService.setEnabled(ctx, true)
        // Robolectric records the start request instead of running the service, so the next
        // started intent's component must name the service class.
        assertEquals(SignalConnectionService::class.java.name, shadowOf(ctx as Application).nextStartedService.component!!.className)
        assertEquals(RingWhenClosed.Status.READY_BACKGROUND, RingWhenClosed.status(ctx))
        val service = Robolectric.buildService(SignalConnectionService::class.java).create()
        try {
            Peer().say(me, "are you there?")
            val manager = shadowOf(ctx.getSystemService(NotificationManager::class.java))
            // Only notifications on a channel other than signal_connection_v1 count, polled for up
            // to 30 s because delivery runs on real threads.
            assertTrue(eventually(30) { manager.allNotifications.any { it.channelId != "signal_connection_v1" } })
        } finally {
            service.destroy()
        }
    }
}
