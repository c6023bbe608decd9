/*
 * Posts a text story to one peer through SignalMessaging.sendStory. After a sync, it checks that
 * the peer's account lists exactly one story, by this account.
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Stories: a text story posted for a contact shows in their stories. */
@RunWith(AppRunner::class)
class StoriesUiTest {
    @Test
    fun postedStoryReachesTheViewer() = runBlocking {
        val me = signUp()
        val peer = Peer()
        peer.say(me, "hi")
        // The peer's message is synced first, so the peer is in this phone's chats before the
        // story names them.
        SignalMessaging.sync(ctx)
        // A null result means the post went through.
        assertNull(SignalMessaging.sendStory(ctx, listOf(peer.id), null, null, "#101020", "night walk"))
        peer.account.sync()
        // A list of exactly one author id: the story arrived once, from this account.
        assertEquals(listOf(SignalMessaging.myAccountId()), peer.account.stories().map { it.author })
    }
}
