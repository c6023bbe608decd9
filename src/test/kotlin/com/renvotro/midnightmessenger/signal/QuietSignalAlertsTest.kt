/*
 * Builds two fresh incoming ChatEntry values and asks alerting and mayRing before and after
 * changing the mute and call-ring settings.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.notifications.NotificationChoices
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Which fresh messages and calls may alert: muted chats stay quiet, calls ring only when allowed. */
@RunWith(AppRunner::class)
class QuietSignalAlertsTest {
    @Test
    fun mutedChatsAndSilencedCallsStayQuiet() = runBlocking {
        signUp()
        val fresh = listOf(ChatEntry("peer-1", false, "hi", null, null, 1), ChatEntry("peer-2", false, "yo", null, null, 2))
        // With nothing muted, both entries alert.
        assertEquals(2, QuietSignalAlerts.alerting(ctx, fresh).size)
        SignalMessaging.setMuted(ctx, "peer-1", -1)
        // After peer-1 is muted with -1, only peer-2's entry still alerts.
        assertEquals(listOf("peer-2"), QuietSignalAlerts.alerting(ctx, fresh).map { it.peerAccountId })
        // A call rings while the ring choice is untouched. After setCallsRing(false), a new call
        // id is refused.
        assertTrue(QuietSignalAlerts.mayRing(ctx, "peer-1", "call-1", null))
        NotificationChoices.setCallsRing(ctx, false)
        assertFalse(QuietSignalAlerts.mayRing(ctx, "peer-1", "call-2", null))
    }
}
