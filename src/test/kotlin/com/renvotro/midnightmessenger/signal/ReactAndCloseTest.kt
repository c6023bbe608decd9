/*
 * Syncs one peer message in, then calls reactAndClose with the first base reaction. It checks
 * three effects: onClose runs, the error holder is cleared, and the reaction shows on the peer's
 * copy.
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

/** The message sheet's react: the reaction reaches the sender and the sheet closes. */
@RunWith(AppRunner::class)
class ReactAndCloseTest {
    @Test
    fun reactionReachesTheSenderAndClosesTheSheet() = runBlocking {
        val me = signUp()
        val peer = Peer()
        peer.say(me, "pizza tonight?")
        // The entry is taken from the sync's own result, picked out by its text.
        val entry = SignalMessaging.sync(ctx).single { it.text == "pizza tonight?" }
        // error starts non-null, so the later assertNull shows reactAndClose clears a stale error.
        val error = mutableStateOf<String?>("old error")
        var closed = false
        val emoji = com.renvotro.midnightmessenger.signalpilot.ChatPayload.BASE_REACTIONS.first()
        reactAndClose(ctx, entry, emoji, error, mutableStateOf(true), onClose = { closed = true })
        assertTrue(closed)
        assertNull(error.value)
        // Polls until the peer's copy of that message lists the emoji among its reactions.
        assertTrue(eventually { peer.inbox().any { it.text == "pizza tonight?" && it.reactions.values.contains(emoji) } })
    }
}
