package com.renvotro.midnightmessenger.mesh

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.TestAccounts.arrivals
import com.renvotro.midnightmessenger.signal.TestAccounts.name
import com.renvotro.midnightmessenger.signal.TestAccounts.peer
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEnvelope
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshWire
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The offline mesh's account side and its settings, as the mesh screen and OfflineMesh call them. */
@RunWith(AppRunner::class)
class OfflineMeshTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Jobs: meet in person (swap codes, no server needed to connect), then a text carried by the mesh. */
    @Test fun meetInPersonThenTextOverTheMesh() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("mia"), "Mia"))
        val peer = peer()
        val hello = SignalMessaging.scanInPerson(context, peer.inPersonCard()) as SignalAccount.InPersonResult.ShowHello
        assertTrue(peer.scanInPerson(hello.helloCode) is SignalAccount.InPersonResult.Connected)
        assertTrue(SignalMessaging.isVerified(peer.accountId))
        // Once they have answered, the session is a plain ratchet; our next text waits in the outbox, where the mesh picks it up.
        peer.sendText(SignalMessaging.myAccountId()!!, "hi", null, null, null, null, false, false, null)
        assertEquals(listOf("hi"), arrivals { runBlocking { SignalMessaging.sync(context) } }.map { it.text })
        assertNull(SignalMessaging.sendText(context, peer.accountId, "by mesh"))
        val row = SignalMessaging.meshOutgoing(context).single()
        val now = System.currentTimeMillis()
        val envelope = MeshEnvelope.create(row.body, row.peerIdentityKey, MeshWire.expiryFor(row.sentAt, row.expiresAt, now))
        assertTrue(MeshWire.hintMatches(peer.meshIdentityKey(), envelope))
        assertEquals(row.sentAt, peer.meshReceived(envelope)!!.sentAt)
        assertEquals("by mesh", peer.conversation(SignalMessaging.myAccountId()!!).last().text)
    }

    /** Job: protest mode caps how long carried messages live, and ends when the mesh is switched off. */
    @Test fun protestModeCapsLifetime() {
        OfflineMesh.setProtest(context, true)
        assertFalse("protest mode without the mesh", OfflineMesh.isProtest(context))
        OfflineMesh.setEnabled(context, true)
        OfflineMesh.setProtest(context, true)
        assertEquals(12 * 3_600_000L, OfflineMesh.lifetimeCapMs(context))
        OfflineMesh.setProtestLongExpiry(context, true)
        assertEquals(24 * 3_600_000L, OfflineMesh.lifetimeCapMs(context))
        OfflineMesh.setEnabled(context, false)
        OfflineMesh.setEnabled(context, true)
        assertNull(OfflineMesh.lifetimeCapMs(context))
    }

    /** Job: emergency clear switches the mesh off and empties what the account kept for it. */
    @Test fun emergencyClearSwitchesTheMeshOff() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("eve"), "Eve"))
        OfflineMesh.setEnabled(context, true)
        OfflineMesh.emergencyClear(context)
        assertFalse(OfflineMesh.isEnabled(context))
        assertFalse(OfflineMesh.status.value.enabled)
    }
}
