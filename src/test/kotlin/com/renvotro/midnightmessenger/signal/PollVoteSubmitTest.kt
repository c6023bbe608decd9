/*
 * The peer's account sends a two-option poll, and one sync brings it here. pollVoteSubmit and
 * pollCloseSubmit then act on it, reporting through the error and confirm holders.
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

/** Polls: a vote reaches the asker; only the asker can close a poll. */
@RunWith(AppRunner::class)
class PollVoteSubmitTest {
    @Test
    fun voteReachesTheAskerAndOnlyTheAskerCloses() = runBlocking {
        val me = signUp()
        val peer = Peer()
        peer.account.sendPoll(peer.account.findContact(me)!!.accountId, null, "Lunch?", listOf("Noodles", "Tacos"), false, null, null)
        // single fails unless exactly one synced entry carries a poll.
        val poll = SignalMessaging.sync(ctx).single { it.poll != null }
        val error = mutableStateOf<String?>(null)
        // Votes for option index 1, "Tacos".
        pollVoteSubmit(ctx, poll, listOf(1), error, mutableStateOf(true))
        assertNull(error.value)
        // The peer's copy keys votes by this phone's account id, so the vote must arrive there as
        // the list [1].
        assertTrue(eventually { peer.inbox().any { it.poll?.votes?.get(SignalMessaging.myAccountId()) == listOf(1) } })
        val confirm = mutableStateOf(true)
        // This phone did not ask the poll, so closing it sets error and turns confirm from true to
        // false.
        pollCloseSubmit(ctx, SignalMessaging.conversation(peer.id).single { it.poll != null }, error, mutableStateOf(true), confirm)
        assertNotNull(error.value)
        assertFalse(confirm.value)
    }
}
