/*
 * Blocks a peer after a first synced message and unblocks them through unblockChat, the chat's
 * action. It then checks that a later message comes through the next sync.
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

/** Unblocking from the chat: a blocked person's messages are held back until they are unblocked. */
@RunWith(AppRunner::class)
class UnblockChatTest {
    @Test
    fun unblockedPersonCanWriteAgain() = runBlocking {
        val me = signUp()
        val peer = Peer()
        peer.say(me, "first")
        SignalMessaging.sync(ctx)
        // block returns null when it succeeds, and isBlocked then reports true.
        assertNull(SignalMessaging.block(ctx, peer.id))
        assertTrue(SignalMessaging.isBlocked(peer.id))
        unblockChat(ctx, peer.id)
        assertFalse(SignalMessaging.isBlocked(peer.id))
        peer.say(me, "second")
        // sync returns what it fetched; the second message must be among those entries.
        assertTrue(SignalMessaging.sync(ctx).any { it.text == "second" })
    }
}
