/*
 * Drives MainActivity through Compose test finders on a fixed 360×760 dp screen. One test types a
 * peer's @handle into the start-chat search and expects their chat to open with a message field.
 * The other builds a new group from a known contact and checks that both phones see it. Sign-up
 * runs after NewUser.start, and each tap's boolean result is asserted with the screen's text as
 * the failure message.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The start-chat sheet, a dialog with a text field, used through the screen. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartChatSheetTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().toString()

    @Test
    fun typedHandleOpensTheirChat() {
        NewUser.start(app)
        runBlocking { signUp() }
        val peer = Peer()
        app.settle()
        app.tap("Skip tour")
        assertTrue(text(), app.tap("Search people"))
        // The search field is found by its editable action plus the text it shows before typing.
        app.onNode(hasSetTextAction() and hasText("Search people")).performTextInput("@" + peer.username)
        app.settle()
        // The field holds the same words; the button under it comes last.
        assertTrue(text(), app.tapLast("@" + peer.username))
        val composer = hasSetTextAction() and hasText("Message")
        // Polls up to 20 times, settling once more each time the message field is still missing.
        repeat(20) { if (app.onAllNodes(composer).fetchSemanticsNodes().isEmpty()) app.settle(1) }
        // The chat counts as opened when the message field shows and no Invite text does.
        assertTrue(text(), app.onAllNodes(composer).fetchSemanticsNodes().isNotEmpty() && "Invite" !in app.screenText())
    }

    @Test
    fun pickedPeopleBecomeTheNewGroupsMembers() {
        NewUser.start(app)
        runBlocking { signUp() }
        val peer = Peer()
        // Someone this phone knows: found by their @handle, their chat accepted.
        runBlocking { SignalMessaging.findContact(ctx, peer.username); SignalMessaging.acceptRequest(ctx, peer.id) }
        app.settle()
        app.tap("Skip tour")
        app.onNodeWithContentDescription("New chat").performClick()
        app.settle()
        assertTrue(text(), app.tap("New group"))
        assertTrue(text(), app.tap("@" + peer.username))
        assertTrue(text(), app.tap("Next"))
        // tapLast picks the last node with these words, the confirming button rather than an
        // earlier text that matches.
        assertTrue(text(), app.tapLast("Add people"))
        // Polled until this phone's group inbox holds a group whose members include the peer.
        assertTrue(text(), eventually { SignalMessaging.groupInbox().any { (group, _) -> peer.id in group.members } })
        // The peer syncs its own account on each poll until the group reaches its inbox too.
        assertTrue(eventually { peer.account.sync(); peer.account.groupInbox().isNotEmpty() })
    }
}
