/*
 * Calls startChatByHandle directly, without the screen. A peer's handle with a leading @ passes
 * the peer's id to the open callback. A name nobody has leaves the callback unused and writes that
 * name into the note state.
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

/** New chat by @username: a known handle opens their chat, an unknown one says nobody has it. */
@RunWith(AppRunner::class)
class StartChatByHandleTest {
    @Test
    fun knownHandleOpensTheChatUnknownOneSaysSo() = runBlocking {
        signUp()
        val peer = Peer()
        var opened: String? = null
        val note = mutableStateOf("")
        startChatByHandle(ctx, "@" + peer.username, { opened = it }, mutableStateOf(true), note)
        assertEquals(peer.id, opened)
        // Reset so the null check below proves the second call never called back.
        opened = null
        startChatByHandle(ctx, "nobody_here_42", { opened = it }, mutableStateOf(true), note)
        assertNull(opened)
        // The note's text is also the assertion message, so a failure shows what it said.
        assertTrue(note.value, note.value.contains("nobody_here_42"))
    }
}
