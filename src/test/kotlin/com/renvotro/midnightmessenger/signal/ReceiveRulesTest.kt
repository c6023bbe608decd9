package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.uniqueName
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.net.HttpURLConnection
import java.net.URL

/** What a sync takes in from other phones, and what it refuses. */
@RunWith(AppRunner::class)
class ReceiveRulesTest {
    private fun syncUntil(check: () -> Boolean) = eventually { runBlocking { SignalMessaging.sync(ctx) }; check() }

    /** Job: sealed messages are opened against the relay's revocation feed; one under a revoked certificate is refused. */
    @Test
    fun aSealedMessageUnderARevokedCertificateIsRefused() = runBlocking {
        val me = signUp()
        assertNull(SignalMessaging.setSealedSender(ctx, true))
        val peer = Peer()
        peer.account.setSealedSender(true)
        SignalMessaging.findContact(ctx, peer.username)
        // Our first text gives them our profile key, which sealed delivery needs.
        assertNull(SignalMessaging.sendText(ctx, peer.id, "hi"))
        assertTrue(eventually { peer.inbox().any { it.text == "hi" } })
        peer.say(me, "sealed hello")
        assertTrue(syncUntil { SignalMessaging.conversation(peer.id).any { it.text == "sealed hello" } })
        assertEquals(true, peer.account.sealedSenderStatus(SignalMessaging.myAccountId()!!).lastSentSealed)

        // The relay's operator retires its server key; their phone still holds a certificate under it.
        val revoke = URL(System.getProperty("midnight.relay.origin") + "/_stub/certificate/revoke").openConnection() as HttpURLConnection
        revoke.requestMethod = "POST"
        assertEquals(200, revoke.responseCode)
        peer.say(me, "under the old key")
        // A newcomer's certificate comes from the new key: theirs opens.
        val newcomer = Peer()
        newcomer.account.setSealedSender(true)
        assertNull(SignalMessaging.sendText(ctx, newcomer.id, "welcome"))
        assertTrue(eventually { newcomer.inbox().any { it.text == "welcome" } })
        newcomer.say(me, "under the new key")
        assertTrue(syncUntil { SignalMessaging.conversation(newcomer.id).any { it.text == "under the new key" } })
        assertEquals(true, peer.account.sealedSenderStatus(SignalMessaging.myAccountId()!!).lastSentSealed)
        assertTrue(SignalMessaging.conversation(peer.id).none { it.text == "under the old key" })
    }

    /** Job: a group post carrying what only a 1:1 chat may (a wallet request) is dropped; group typing still shows. */
    @Test
    fun aWalletRequestPostedToTheGroupIsDropped() = runBlocking {
        signUp()
        val peer = Peer()
        val group = SignalMessaging.createGroupWith(ctx, "Night shift", listOf(peer.id)).getOrThrow()
        assertTrue(eventually { peer.account.sync(); peer.account.group(group) != null })
        peer.account.answerGroupInvitation(group, true)
        // Their phone posts a wallet request under the group's key (the app never sends one so), then a text.
        val account = SignalAccount::class.java
        val held = (account.getDeclaredField("groups").apply { isAccessible = true }.get(peer.account) as Map<*, *>)[group]
        account.declaredMethods.single { it.name == "deliverToGroup" }.apply { isAccessible = true }
            .invoke(peer.account, held, ChatPayload.WalletRequest("cardano", "preprod", System.currentTimeMillis()).encode(), null)
        peer.account.sendGroupText(group, "hello all", null, emptyList(), null, null, false)
        peer.account.sendTyping(group, true)
        assertTrue(syncUntil { SignalMessaging.groupConversation(group).any { it.text == "hello all" } })
        assertTrue(SignalMessaging.conversation(peer.id).none { it.wallet != null })
        // Typing is 1:1-only too: it goes to each member on their own, and still shows.
        assertTrue(syncUntil { SignalMessaging.groupTypingLine(group) != null })
    }

    /** Job: a moderator's roster share a few epochs behind still adds the people they let in. */
    @Test
    fun aLateModeratorShareKeepsItsAdditions() = runBlocking {
        signUp()
        val moderator = Peer("mod")
        val leaving = Peer("gone")
        val newcomer = Peer("new")
        val group = SignalMessaging.createCommunity(ctx, "Night Owls", uniqueName("owls"), "Late walks", true, CommunityRules()).getOrThrow()
        assertNull(SignalMessaging.addGroupMembers(ctx, group, emptyList(), listOf(moderator.id, leaving.id)))
        assertNull(SignalMessaging.setAdmin(ctx, group, moderator.id, true))
        assertTrue(eventually { moderator.account.sync(); moderator.id in moderator.account.group(group)?.community?.admins.orEmpty() })
        moderator.account.answerGroupInvitation(group, true)
        // We remove someone (a new epoch) while the moderator's phone is offline; it then lets someone in.
        assertNull(SignalMessaging.removeGroupMember(ctx, group, leaving.id))
        moderator.account.addGroupMembers(group, emptyList(), listOf(newcomer.id))
        assertTrue(syncUntil { newcomer.id in SignalMessaging.group(group)!!.members })
        assertFalse(leaving.id in SignalMessaging.group(group)!!.members)
    }
}
