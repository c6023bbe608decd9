/*
 * One test sends with delaySends on and then off, reading sendHealth and the peer's inbox. The
 * other records an unsupported-cover verdict and asks coverUnsupported at two later times.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Privacy tricks: "delay sends" holds a message back for a moment; off sends at once; cover's "unsupported" expires. */
@RunWith(AppRunner::class)
class PrivacyTricksStoreTest {
    @Test
    fun delaySendsHoldsTheNextSend() = runBlocking {
        val me = signUp(delaySends = true)
        val peer = Peer()
        peer.say(me, "hi")
        SignalMessaging.sync(ctx)
        // With delay on, the send returns null, yet one message is left waiting.
        assertNull(SignalMessaging.sendText(ctx, peer.id, "held a moment"))
        assertEquals(1, SignalMessaging.sendHealth()!!.waiting)
        PrivacyTricksStore.setDelaySends(ctx, false)
        assertNull(SignalMessaging.sendText(ctx, peer.id, "right away"))
        // Only "right away" has reached the peer, so the held message has not gone out yet.
        assertEquals(listOf("right away"), peer.inbox().filter { !it.outgoing }.map { it.text })
    }

    @Test
    fun coverUnsupportedVerdictExpiresAfterSixHours() {
        // now is taken before the verdict is noted, so both probe times below fall after it.
        val now = System.currentTimeMillis()
        PrivacyTricksStore.noteCoverSupported(ctx, false)
        assertTrue(PrivacyTricksStore.coverUnsupported(ctx, now + 60_000))
        // One minute after the verdict it still counts. Six hours and one second after, it no
        // longer does.
        assertFalse(PrivacyTricksStore.coverUnsupported(ctx, now + 6 * 3_600_000L + 1_000))
    }
}
