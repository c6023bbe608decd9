/*
 * Sends a read-once text and a sealed letter to a fresh peer, then checks the flags on the copies
 * in the peer's inbox.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Sealed letters and read-once texts: they arrive marked as such, a letter sealed until its time. */
@RunWith(AppRunner::class)
class ReadOnceUiTest {
    @Test
    fun readOnceAndSealedLetterArriveMarked() = runBlocking {
        signUp()
        val peer = Peer()
        // The peer is looked up by username first, because no message from them has come in.
        SignalMessaging.findContact(ctx, peer.username)
        assertNull(SignalMessaging.sendReadOnce(ctx, peer.id, "only once"))
        // The letter's time is one hour (3,600,000 ms) after now.
        val until = System.currentTimeMillis() + 3_600_000L
        assertNull(SignalMessaging.sendLetter(ctx, peer.id, "open at midnight", until))
        val got = peer.inbox()
        // single also requires exactly one "only once" text to have arrived.
        assertTrue(got.single { it.text == "only once" }.isViewOnce)
        // The letter is found by its flag, not by its text.
        assertTrue(got.any { it.isSealedLetter })
    }
}
