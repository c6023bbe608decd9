/*
 * Deletes a freshly signed-up account and checks both ends. Before deletion a Peer can find the
 * username. Afterwards SignalMessaging is NeedsSetup, its directory is gone, and a lookup by a new
 * Peer must throw.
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

/** Deleting the account: the relay forgets the username and this phone is back to setup. */
@RunWith(AppRunner::class)
class SignalMessagingDeleteAccountTest {
    @Test
    fun deletedAccountIsGoneFromRelayAndPhone() = runBlocking {
        val me = signUp()
        val peer = Peer()
        assertNotNull(peer.account.findContact(me))
        assertNull(SignalMessaging.deleteAccount(false, ctx, false))
        assertEquals(SignalState.NeedsSetup, SignalMessaging.state.value)
        assertFalse(SignalMessaging.dir(ctx).exists())
        // The lookup must throw, not just return null: runCatching counts only a thrown exception,
        // from either Peer's setup or findContact, as failure.
        assertTrue(runCatching { Peer().account.findContact(me) }.isFailure)
    }
}
