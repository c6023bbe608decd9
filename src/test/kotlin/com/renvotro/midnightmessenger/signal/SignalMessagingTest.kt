package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import com.renvotro.midnightmessenger.signalpilot.LiveLocation
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.renvotro.midnightmessenger.signal.TestAccounts.arrivals
import com.renvotro.midnightmessenger.signal.TestAccounts.name
import com.renvotro.midnightmessenger.signal.TestAccounts.peer

/** SignalMessaging as the sign-up, chat and settings screens call it, against the relay stand-in. */
@RunWith(AppRunner::class)
class SignalMessagingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Job: open sign-up (puzzle solved on the phone) opens the account and the relay holds the name. */
    @Test fun signUpOpensTheAccount() = runBlocking {
        val username = name("ann")
        assertNull(SignalMessaging.register(context, null, username, "Ann"))
        assertTrue(SignalMessaging.state.value is SignalState.Ready)
        assertEquals(username, SignalMessaging.myUsername())
        assertEquals(SignInApi.Availability.Taken, SignalMessaging.anonymous().usernameAvailability(username))
    }

    /** Job: a 1:1 text goes out sealed to the peer's devices and their reply comes back in a sync. */
    @Test fun textsGoBothWays() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("bo"), "Bo"))
        val peer = peer()
        assertNull(SignalMessaging.sendText(context, peer.accountId, "hello there"))
        assertEquals(listOf("hello there"), arrivals { peer.sync() }.map { it.text })
        peer.sendText(SignalMessaging.myAccountId()!!, "hi back", null, null, null, null, false, false, null)
        assertEquals(listOf("hi back"), arrivals { runBlocking { SignalMessaging.sync(context) } }.map { it.text })
        assertEquals(listOf("hello there", "hi back"), SignalMessaging.conversation(peer.accountId).map { it.text })
    }

    /** Jobs: account backup to the relay, sign-out, recovery with the code on a fresh phone, restore (Cher Ami's memory rides along). */
    @Test fun backupSignOutRecoverRestore() = runBlocking {
        val username = name("cy")
        assertNull(SignalMessaging.register(context, null, username, "Cy"))
        val code = SignalMessaging.freshRecoveryCode.value!!
        CherAmiCompanion.send(context, "remember that my cat is Miso")
        val peer = peer()
        peer.sendText(SignalMessaging.myAccountId()!!, "see you at six", null, null, null, null, false, false, null)
        assertEquals(1, arrivals { runBlocking { SignalMessaging.sync(context) } }.size)
        assertTrue(SignalMessaging.backupIfDue(context, 0).getOrThrow().uploaded)
        assertNull(SignalMessaging.signOut(context, withoutRecoveryCode = false))
        CherAmiCompanion.reset(context)
        assertTrue(SignalMessaging.conversation(peer.accountId).isEmpty())

        assertNull(SignalMessaging.recover(context, username, code))
        assertEquals(SignalMessaging.RestoreStart.READY, SignalMessaging.lastRestore.value)
        restoreFromServer(SignalMessaging.account!!)
        assertEquals(listOf("see you at six"), SignalMessaging.conversation(peer.accountId).map { it.text })
        assertTrue(CherAmiCompanion.load(context).facts.any { "Miso" in it.text })
    }

    /** Job: password sign-in on a fresh phone; a wrong password is told as such, not as a refusal. */
    @Test fun passwordSignIn() = runBlocking {
        val username = name("pa")
        assertNull(SignalMessaging.register(context, null, username, "Pa"))
        assertEquals(context.getString(R.string.login_password_saved), savePassword(context, "violet harbour 2031"))
        assertNull(SignalMessaging.signOut(context, withoutRecoveryCode = false))
        val wrong = SignalMessaging.finishPasswordSignIn(context, username, "violet harbour 2032") as SignalMessaging.SignInStep.Failed
        assertEquals(context.getString(R.string.sm_err_wrong_password), wrong.message)
        assertTrue(SignalMessaging.finishPasswordSignIn(context, username, "violet harbour 2031") is SignalMessaging.SignInStep.Done)
        assertEquals(username, SignalMessaging.myUsername())
    }

    /** Sign-up's error paths: a puzzle the relay no longer knows is solved afresh; a taken name is said so. */
    @Test fun signUpRetriesAStalePuzzleAndNamesATakenName() = runBlocking {
        val stale = SignalMessaging.SolvedPuzzle("puzzle-from-yesterday", "1", 0L)
        assertEquals(SignalMessaging.SignupOutcome.Created, registerOpen(stale, context, name("st"), "St"))
        val taken = SignalMessaging.myUsername()!!
        val outcome = registerOpen(null, context, taken, "Again") as SignalMessaging.SignupOutcome.Failed
        assertTrue(outcome.taken)
        assertEquals(context.getString(R.string.notif_err_just_taken, taken), outcome.message)
    }

    /** Job: founding members link their accounts by code; a code nobody holds is said not to work. */
    @Test fun foundingLinkByCode() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("fo"), "Fo"))
        val peer = peer()
        val code = peer.founding.foundingStatus().getString("linkCode")
        val linked = SignalMessaging.linkFounding(context, code).getOrThrow().getJSONArray("linked")
        assertEquals(peer.accountId, linked.getString(0))
        val refused = SignalMessaging.linkFounding(context, "ZZZZ-ZZZZ").exceptionOrNull()!!
        assertEquals(context.getString(R.string.sm_err_code_invalid), refused.message)
    }

    /** Job: a community listed in the directory; someone finds it by handle and asks to join; the owner sees the request and admits them. */
    @Test fun communityJoinRequest() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("co"), "Co"))
        val handle = name("owls")
        val groupId = SignalMessaging.createCommunity(context, "Night Owls", handle, "Late walks", true, CommunityRules()).getOrThrow()
        val peer = peer()
        val listing = peer.founding.findCommunity(handle)!!
        assertEquals(groupId, listing.id)
        peer.requestToJoin(listing, "hi, I walk at night", null, null, false, false)
        arrivals { runBlocking { SignalMessaging.sync(context) } }
        assertEquals(listOf(peer.accountId), SignalMessaging.joinRequests(groupId).map { it.accountId })
        assertNull(SignalMessaging.approveJoin(context, groupId, peer.accountId))
        assertTrue(peer.accountId in SignalMessaging.group(groupId)!!.members)
    }

    /** Job: a text story (default 24 h) reaches a contact it was sent to. */
    @Test fun storyReachesItsViewer() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("st"), "St"))
        val peer = peer()
        // They write first, so we are their contact.
        peer.sendText(SignalMessaging.myAccountId()!!, "hey", null, null, null, null, false, false, null)
        assertNull(SignalMessaging.sendStory(context, listOf(peer.accountId), null, null, "#102030", "sunrise from the pier"))
        repeat(50) { if (peer.stories().isEmpty()) { peer.sync(); Thread.sleep(100) } }
        assertEquals(listOf("sunrise from the pier"), peer.stories().filter { it.author == SignalMessaging.myAccountId() }.map { it.text })
    }

    /** Job: sealed sender: with it on at both ends, a text goes without our id on it and is opened by the peer. */
    @Test fun sealedSenderText() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("se"), "Se"))
        assertNull(SignalMessaging.setSealedSender(context, true))
        val peer = peer()
        peer.setSealedSender(true)
        // Their first text shares their profile key with us, which sealed delivery needs.
        peer.sendText(SignalMessaging.myAccountId()!!, "hello", null, null, null, null, false, false, null)
        assertEquals(1, arrivals { runBlocking { SignalMessaging.sync(context) } }.size)
        assertNull(SignalMessaging.sendText(context, peer.accountId, "sealed reply"))
        assertEquals(listOf("sealed reply"), arrivals { peer.sync() }.map { it.text })
        assertEquals(true, SignalMessaging.sealedSenderStatus(peer.accountId)!!.lastSentSealed)
        assertEquals(true, peer.sealedSenderStatus(SignalMessaging.myAccountId()!!).lastReceivedSealed)
    }

    /** Job: live location: a share at 1.6 km precision sends the peer a coarsened spot, and stopping ends it there. */
    @Test fun liveLocationShare() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("li"), "Li"))
        val peer = peer()
        peer.sendText(SignalMessaging.myAccountId()!!, "where are you?", null, null, null, null, false, false, null)
        arrivals { runBlocking { SignalMessaging.sync(context) } }
        assertNull(SignalMessaging.startLiveLocation(context, peer.accountId, LiveLocation.Duration.HOUR_1, LiveLocation.Precision.AREA_1600M))
        SignalMessaging.liveLocationTick(context, 38.713_21, -9.139_87, 12f, { null }, false)
        repeat(50) { if (peer.incomingLiveLocations().isEmpty()) { peer.sync(); Thread.sleep(100) } }
        val seen = peer.incomingLiveLocations().single()
        assertEquals(SignalMessaging.myAccountId(), seen.peer)
        assertTrue(seen.spot.toString(), seen.spot.lat != 38.713_21)
        SignalMessaging.stopLiveLocation(context, peer.accountId)
        repeat(50) { if (peer.incomingLiveLocations().isNotEmpty()) { peer.sync(); Thread.sleep(100) } }
        assertTrue(peer.incomingLiveLocations().isEmpty())
    }

    /** Jobs: message actions and attachments in a chat: a photo arrives whole; an edit and a delete for everyone reach the peer. */
    @Test fun photoEditDelete() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("ac"), "Ac"))
        val me = SignalMessaging.myAccountId()!!
        val peer = peer()
        peer.sendText(me, "send the photo?", null, null, null, null, false, false, null)
        arrivals { runBlocking { SignalMessaging.sync(context) } }
        val photo = java.io.ByteArrayOutputStream().also { out ->
            val image = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, x * 4 shl 16 or (y * 5 shl 8))
            javax.imageio.ImageIO.write(image, "jpeg", out)
        }.toByteArray()
        assertNull(SignalMessaging.sendMedia(context, peer.accountId, PreparedMedia(photo, "image/jpeg", null, null), "the pier"))
        assertNull(SignalMessaging.sendText(context, peer.accountId, "see you at 8"))
        val got = arrivals { peer.sync() }.toMutableList()
        if (got.size < 2) got += arrivals { peer.sync() }
        val media = got.single { it.attachment != null }
        assertEquals("the pier", media.caption)
        assertTrue(photo.contentEquals(peer.attachmentBytes(media.attachment!!.id)))

        val mine = SignalMessaging.conversation(peer.accountId).last()
        assertNull(SignalMessaging.editMessage(context, mine, "see you at 9"))
        fun peerView() = peer.conversation(me)
        repeat(50) { if (peerView().none { it.text == "see you at 9" }) { peer.sync(); Thread.sleep(100) } }
        assertTrue(peerView().single { it.at == mine.at }.edited)
        assertNull(SignalMessaging.deleteForEveryone(context, SignalMessaging.conversation(peer.accountId).last()))
        repeat(50) { if (peerView().any { it.text == "see you at 9" }) { peer.sync(); Thread.sleep(100) } }
        assertTrue(peerView().none { it.text == "see you at 9" })
    }

    /** Job: a message scheduled on the relay is held there and reaches the peer at its time; a cancelled one never does. */
    @Test fun scheduledOnTheRelay() = runBlocking {
        assertNull(SignalMessaging.register(context, null, name("sc"), "Sc"))
        val peer = peer()
        val at = System.currentTimeMillis() + 1_500
        val held = SignalMessaging.scheduleOnRelay(context, peer.accountId, "happy birthday!", at) as SignalAccount.ScheduleResult.Held
        val dropped = SignalMessaging.scheduleOnRelay(context, peer.accountId, "never mind", at) as SignalAccount.ScheduleResult.Held
        assertEquals(true, SignalMessaging.cancelOnRelay(context, dropped.relayId))
        assertTrue(peer.sync().isEmpty())
        val got = arrivals { peer.sync() }
        assertEquals(listOf("happy birthday!"), got.map { it.text })
        assertTrue(got.single().at >= held.sentAt - 1_000)
    }
}
