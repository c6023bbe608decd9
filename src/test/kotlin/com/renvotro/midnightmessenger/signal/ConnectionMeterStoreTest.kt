/*
 * Checks that ConnectionMeterStore counts what it measures as syncs run. A 1:1 chat with a contact
 * who wrote back brings the measuring count to 1. A call with an accepted person that connects and
 * ends brings it to 2. Erase then deletes the meter's file under noBackupFilesDir and resets the
 * count to 0.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Job: each sync runs the meter's round: 1:1 chats and connected 1:1 calls with accepted people are measured. */
@RunWith(AppRunner::class)
class ConnectionMeterStoreTest {
    @Test
    fun aChatAndAConnectedCallAreMeasuredAndEraseForgetsThem() = runBlocking {
        val me = signUp()
        val friend = Peer()
        // Finds the friend by username before the first send to their id.
        SignalMessaging.findContact(ctx, friend.username)
        assertNull(SignalMessaging.sendText(ctx, friend.id, "hi"))
        friend.say(me, "hi back")
        // Syncs until a sync returns something, which is when the friend's reply has come in.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }.isNotEmpty() })
        assertTrue(eventually { ConnectionMeterStore.status.value.measuring == 1 })

        // A call with someone we accepted connects (over the direct link: WebRTC can't run here) and ends.
        val caller = Peer()
        // The caller has to be accepted before the call.
        assertNull(SignalMessaging.acceptRequest(ctx, caller.id))
        assertTrue(SignalCalls.start(ctx, caller.id, false))
        // Marks the direct link up for the current call generation, which puts the call in
        // IN_CALL.
        SignalCalls.directConnected(SignalCalls.generation)
        assertEquals(CallPhase.IN_CALL, SignalCalls.state.value?.phase)
        // Holds the call open briefly before hanging up.
        Thread.sleep(50)
        SignalCalls.hangUp(ctx)
        // A sync after the hang-up runs the meter's round, which then counts the call.
        runBlocking { SignalMessaging.sync(ctx) }
        assertTrue(eventually { ConnectionMeterStore.status.value.measuring == 2 })

        // The meter's stored file, which erase must delete.
        val stored = File(ctx.noBackupFilesDir, "connection-meter-v1.bin")
        assertTrue(stored.exists())
        ConnectionMeterStore.erase(ctx)
        assertFalse(stored.exists())
        assertEquals(0, ConnectionMeterStore.status.value.measuring)
    }
}
