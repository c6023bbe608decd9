/*
 * Sends a sticker through sendStickerAction to a peer who wrote first and checks that it lands in
 * the peer's inbox. It also checks ChatPayload's tier rule: tier 0 yields exactly the starter
 * stickers, and the highest Int tier yields a strict superset.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Stickers: a starter sticker from the picker reaches the chat; founding shields unlock with the tier. */
@RunWith(AppRunner::class)
class StickerPickerTest {
    @Test
    fun starterStickerIsSentShieldsFollowTheTier() = runBlocking {
        val me = signUp()
        val peer = Peer()
        peer.say(me, "send a sticker")
        // The peer's message is synced before sending, so this phone has the peer's chat.
        SignalMessaging.sync(ctx)
        val error = mutableStateOf<String?>(null)
        val sending = mutableStateOf(true)
        // sending starts true; success shows as no error and sending reset to false.
        sendStickerAction(ctx, peer.id, "moon", error, sending)
        assertNull(error.value)
        assertFalse(sending.value)
        assertTrue(peer.inbox().any { it.sticker == "moon" })
        val starter = ChatPayload.stickersFor(0)
        assertEquals(ChatPayload.STARTER_STICKERS, starter)
        // containsAll plus a larger size means the top tier adds stickers without dropping any
        // starter one.
        assertTrue(ChatPayload.stickersFor(Int.MAX_VALUE).containsAll(starter) && ChatPayload.stickersFor(Int.MAX_VALUE).size > starter.size)
    }
}
