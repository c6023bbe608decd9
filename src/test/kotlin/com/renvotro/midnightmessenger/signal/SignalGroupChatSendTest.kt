/*
 * Drives group chats through MainActivity's Compose UI at a fixed 360x760dp screen, with Peer
 * accounts on the same relay as the other members. Each test signs this phone up and has
 * SignalMessaging create the group "Night shift" with a peer. It then acts on the screen and
 * checks the outcome by polling either the peer's sync or SignalMessaging.sync.
 * postFromTheComposer holds the shared send path: it opens the group by route, types into the
 * composer and clicks Send, so a post goes out as a user's does.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.GroupInviteLink
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A group chat: what is typed in its composer reaches the other members; its link, made in the group's info, lets someone else in. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SignalGroupChatSendTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** Opens the group "Night shift" and sends [text] from its composer, as the user does. */
    private fun postFromTheComposer(groupId: String, text: String) {
        // The route is "group:" plus the id that createGroup returned, so the group must exist
        // before this call.
        NewMessageOpen.open("group:$groupId")
        assertTrue(app.screenText().toString(), app.waitForText("Night shift"))
        app.tap("Skip tour")
        // The composer is matched as the editable node showing "Message"; text goes in through the
        // semantics text-input action.
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput(text)
        app.settle(1)
        // Send is clicked through its semantics action, and settle lets the click's work start
        // before callers begin polling.
        app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
    }

    @Test
    fun groupMessageReachesTheMembers() {
        NewUser.start(app)
        // delaySends = true turns the send jitter back on, so this test also covers a delayed
        // group send; eventually's default 15 s bounds the wait.
        runBlocking { signUp(delaySends = true) }
        val peer = Peer()
        val groupId = runBlocking { SignalMessaging.createGroup(ctx, "Night shift", listOf(peer.username)).getOrThrow() }
        postFromTheComposer(groupId, "who's on tonight?")
        // Each poll syncs the peer's account first, since its stored group conversation only
        // changes on sync.
        assertTrue(eventually { peer.account.sync(); peer.account.groupConversation(groupId).any { it.text == "who's on tonight?" } })
    }

    /** Job: a group's row in the chats list says who wrote its last message. */
    @Test
    fun aGroupsRowSaysWhoWroteLast() {
        NewUser.start(app)
        runBlocking { signUp() }
        // The tour may not show here, so it is waited for only 3 s and tapped only if present.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        val groupId = runBlocking { SignalMessaging.createGroup(ctx, "Night shift", listOf(peer.username)).getOrThrow() }
        // The peer must hold the invitation before answering it; true accepts it, which lets them
        // post to the group.
        assertTrue(eventually { peer.account.sync(); peer.account.group(groupId) != null })
        peer.account.answerGroupInvitation(groupId, true)
        peer.account.sendGroupText(groupId, "running late", null, emptyList(), null, null, false)
        // This phone's sync is polled until the peer's line is stored, before the chats list is
        // read.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.groupConversation(groupId).any { it.text == "running late" } })
        assertTrue(app.screenText().toString(), app.waitForText("running late"))
        // The row is expected to read the peer's display name, then ": ", then the text, for
        // example "<name>: running late".
        assertTrue(app.screenText().toString(), SignalMessaging.displayNameOf(peer.id) + ": running late" in app.screenText())
    }

    @Test
    fun aGroupPostGoesSealedToAMemberWhoSharedASealedKey() {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        val peer = Peer()
        // Their app has sealed sender on; their first message brings their profile and its key.
        peer.account.setSealedSender(true)
        // The peer's text has to arrive before sealed sender is switched on here, so their profile
        // key is already held when the group post is sent.
        peer.say(me, "hi")
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.conversation(peer.id).any { it.text == "hi" } })
        // A null result means setSealedSender reported no error.
        assertNull(runBlocking { SignalMessaging.setSealedSender(ctx, true) })
        val groupId = runBlocking { SignalMessaging.createGroup(ctx, "Night shift", listOf(peer.username)).getOrThrow() }
        postFromTheComposer(groupId, "sealed tonight")
        // Delivery is confirmed first; the sealed flag is checked only after the peer has the
        // post.
        assertTrue(eventually { peer.account.sync(); peer.account.groupConversation(groupId).any { it.text == "sealed tonight" } })
        // It reached them sealed: their relay never saw who sent it.
        assertEquals(true, peer.account.sealedSenderStatus(SignalMessaging.myAccountId()!!).lastReceivedSealed)
    }

    @Test
    fun groupLinkIsMadeSharedAndLetsSomeoneIn() {
        NewUser.start(app)
        runBlocking { signUp() }
        val peer = Peer()
        val groupId = runBlocking { SignalMessaging.createGroup(ctx, "Night shift", listOf(peer.username)).getOrThrow() }
        NewMessageOpen.open("group:$groupId")
        assertTrue(app.screenText().toString(), app.waitForText("Night shift"))
        app.tap("Skip tour")
        // The taps are chained with &&, so the assertion fails at the first label that can't be
        // tapped; tapLast picks the dialog's "Create link" over any earlier match.
        assertTrue(app.screenText().toString(), app.tap("Night shift") && app.tap("Group link") && app.tapLast("Create link"))
        assertTrue(app.screenText().toString(), app.waitForText(GroupInviteLink.SITE))
        // single() also requires exactly one shown string to start with the link's site.
        val link = app.screenText().single { it.startsWith(GroupInviteLink.SITE) }
        assertTrue(app.tapLast("Share link"))
        // The started activity's intent carries the real share Intent in EXTRA_INTENT, as a
        // chooser does; the shared text must equal the link on screen.
        val shared = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(link, shared!!.getStringExtra(Intent.EXTRA_TEXT))
        // Someone not in the group opens the link on their phone.
        val joiner = Peer("joiner")
        // The joiner previews the link first, and the cast fails the test unless the preview is
        // Ready.
        joiner.account.joinGroupWithLink(joiner.account.previewInviteLink(link) as SignalAccount.InviteLinkPreview.Ready)
        // Membership is checked from both ends: this phone's copy of the group lists the joiner,
        // then the joiner's account finds the group.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; joiner.id in SignalMessaging.group(groupId)!!.members })
        assertTrue(eventually { joiner.account.sync(); joiner.account.group(groupId) != null })
    }
}
