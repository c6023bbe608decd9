package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Messages held on the relay for later follow the chat: resealed as it moves on, called back when it ends. */
@RunWith(AppRunner::class)
class RelayHeldMessagesTest {
    private fun held(conversationId: String) = ChatExtrasStore.queue.value.items.filter { it.conversationId == conversationId }

    /** Job: each 1:1 send reseals what the relay holds for them, so it still opens after their phone has let old keys go. */
    @Test
    fun aHeldMessageStillOpensAfterTheChatMovedOn() = runBlocking {
        val me = signUp()
        val peer = Peer()
        SignalMessaging.findContact(ctx, peer.username)
        assertNull(SignalMessaging.sendText(ctx, peer.id, "hello"))
        assertTrue(eventually { peer.inbox().any { it.text == "hello" } })
        val at = System.currentTimeMillis() + 30_000
        assertEquals(ChatExtrasStore.Held.RELAY, ChatExtrasStore.scheduleAnywhere(ctx, peer.id, "happy birthday", at))
        // Seven exchanges: their phone keeps only the last five of our sending chains.
        repeat(7) { i ->
            peer.say(me, "pong $i")
            assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.conversation(peer.id).any { it.text == "pong $i" } })
            assertNull(SignalMessaging.sendText(ctx, peer.id, "ping $i"))
            assertTrue(eventually { peer.inbox().any { it.text == "ping $i" } })
        }
        assertTrue("the exchanges outlasted the hold", System.currentTimeMillis() < at)
        assertTrue(eventually(40) { peer.inbox().any { it.text == "happy birthday" } })
    }

    /** Job: group sends count toward the reseal of the group's held messages. */
    @Test
    fun groupSendsAreCountedForTheHeldGroupMessages() = runBlocking {
        signUp()
        val peer = Peer()
        val group = SignalMessaging.createGroupWith(ctx, "Night shift", listOf(peer.id)).getOrThrow()
        val later = System.currentTimeMillis() + 10 * 60_000L
        assertEquals(ChatExtrasStore.Held.RELAY, ChatExtrasStore.scheduleAnywhere(ctx, "group:$group", "shift starts at ten", later))
        assertNull(SignalMessaging.sendGroupText(ctx, group, "see you all"))
        assertNull(SignalMessaging.sendGroupText(ctx, group, "bring coffee"))
        assertEquals(listOf(2), held("group:$group").map { it.groupSends })
    }

    /** Job: a membership change reseals the group's held messages and keeps the stamp they were resealed for. */
    @Test
    fun aMembershipChangeKeepsTheResealedStamp() = runBlocking {
        signUp()
        val peer = Peer()
        val newcomer = Peer("new")
        val group = SignalMessaging.createGroupWith(ctx, "Night shift", listOf(peer.id)).getOrThrow()
        val later = System.currentTimeMillis() + 10 * 60_000L
        assertEquals(ChatExtrasStore.Held.RELAY, ChatExtrasStore.scheduleAnywhere(ctx, "group:$group", "shift starts at ten", later))
        assertNull(SignalMessaging.addGroupMembers(ctx, group, emptyList(), listOf(newcomer.id)))
        assertEquals(listOf(SignalMessaging.groupScheduleStamp(ctx, group)), held("group:$group").map { it.stamp })
    }

    /** Job: blocking a person or leaving a group calls back what the relay holds for them. */
    @Test
    fun blockingAndLeavingCallBackTheHeldMessages() = runBlocking {
        signUp()
        val peer = Peer()
        SignalMessaging.findContact(ctx, peer.username)
        val group = SignalMessaging.createGroupWith(ctx, "Night shift", listOf(peer.id)).getOrThrow()
        val later = System.currentTimeMillis() + 10 * 60_000L
        assertEquals(ChatExtrasStore.Held.RELAY, ChatExtrasStore.scheduleAnywhere(ctx, peer.id, "call me", later))
        assertEquals(ChatExtrasStore.Held.RELAY, ChatExtrasStore.scheduleAnywhere(ctx, "group:$group", "meet at noon", later))
        assertNull(SignalMessaging.block(ctx, peer.id))
        assertNull(SignalMessaging.leaveGroup(ctx, group))
        val onRelay = (SignalMessaging.relaySchedules(ctx) as SignalMessaging.RelaySchedules.Items).list
        assertEquals(emptyList<String>(), onRelay.map { it.id })
        assertEquals(listOf(true, true), (held(peer.id) + held("group:$group")).map { it.failed })
    }
}
