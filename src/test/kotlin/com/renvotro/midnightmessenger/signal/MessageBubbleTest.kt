/*
 * Runs the whole app under a Compose test rule, with a second scripted account acting as the other
 * person's phone. openChat signs up, skips the tour, has the peer send a greeting and opens the
 * chat as a notification would, and every test starts from it. Each test then drives the chat
 * through semantics actions and checks both the screen text and, through eventually, what the
 * peer's account actually received.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import com.renvotro.midnightmessenger.signalpilot.AiAuthorship
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A 1:1 chat's bubbles and the message menu, with the other person on a phone of their own. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MessageBubbleTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().toString()

    /** Their chat, opened as a new-message notification opens it, after they said hi. */
    /** Long-presses the bubble reading [message] and opens its menu's More. */
    private fun openMoreOf(message: String) {
        // The long press is sent as a semantics action on the first clickable node with that text,
        // and settle gives the menu time to appear before More is looked up.
        app.onAllNodes(hasText(message) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        app.settle(1)
        // Of all clickable nodes described as More, the last one fetched is clicked.
        app.onAllNodes(hasContentDescription("More") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
    }

    private fun openChat(): Peer {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        peer.say(me, "hi there")
        NewMessageOpen.open(peer.id)
        assertTrue(text(), app.waitForText("hi there"))
        return peer
    }

    @Test
    fun noOfflineBannerWhileTheRelayAnswers() {
        openChat()
        assertFalse(text(), "No internet connection" in app.screenText())
    }

    @Test
    fun deleteForEveryoneReachesThemAndClosesTheMenu() {
        val peer = openChat()
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput("see you at eight")
        app.settle(1)
        app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // eventually retries until the peer's inbox holds the text, so the message has reached the
        // relay before its menu is opened.
        assertTrue(eventually { peer.inbox().any { it.text == "see you at eight" } })
        app.settle(1)
        openMoreOf("see you at eight")
        assertTrue(text(), app.tapLast("Delete"))
        assertTrue(text(), app.tapLast("Delete for everyone"))
        // The menu closes once the relay took the deletion.
        app.waitUntil(10_000) { app.settle(1); "Delete for everyone" !in app.screenText() }
        // Checks both the confirm wording and a bare Delete item, so neither the confirmation nor
        // the menu may linger.
        assertFalse(text(), app.screenText().any { "delete for everyone" in it || it == "Delete" })
        assertTrue(eventually { peer.inbox().none { it.text == "see you at eight" } })
    }

    /** Job: the forward picker refuses a sixth chat; unpicking one then leaves four. */
    @Test
    fun aSixthChatIsRefusedInTheForwardPicker() {
        val peer = openChat()
        // Six groups are made with the peer as a member; getOrThrow stops the test on any failed
        // creation, and clubs keeps their ids in the order of their names.
        val clubs = (1..6).map { runBlocking { SignalMessaging.createGroup(ctx, "Club $it", listOf(peer.username)).getOrThrow() } }
        openMoreOf("hi there")
        assertTrue(text(), app.tapLast("Forward"))
        (1..6).forEach { assertTrue(text(), app.tap("Club $it")) }
        // Worked example: Clubs 1 to 5 are picked, Club 6 is refused, and unpicking Club 1 leaves
        // Clubs 2 to 5, so Club 5 at index 4 gets the forward while Club 6 at index 5 never does.
        assertTrue(text(), app.tap("Club 1") && app.tapLast("Forward"))
        assertTrue(eventually { SignalMessaging.groupConversation(clubs[4]).any { it.text == "hi there" } })
        assertFalse(SignalMessaging.groupConversation(clubs[5]).any { it.text == "hi there" })
    }

    /** Job: a message their AI assistant wrote for them is marked so in its bubble. */
    @Test
    fun aMessageTheirAiAssistantWroteIsMarked() {
        val peer = openChat()
        // Their app sends what their assistant wrote, marked so; the test's account has no call for that.
        val at = System.currentTimeMillis()
        peer.sendToMe(ChatPayload.Text("On my way", at, ai = AiAuthorship.AUTOPILOT), at)
        assertTrue(text(), app.waitForText("On my way"))
        assertTrue(text(), app.waitForText("AI assistant is replying for"))
    }

    @Test
    fun pollShowsItsQuestionWithoutTheFallbackLine() {
        val peer = openChat()
        // The poll is sent straight from the peer's account; the bubble must show its question and
        // not the update-the-app line.
        peer.account.sendPoll(SignalMessaging.myAccountId(), null, "Pizza or tacos?", listOf("Pizza", "Tacos"), false, null, null)
        assertTrue(text(), app.waitForText("Pizza or tacos?"))
        assertFalse(text(), app.screenText().any { "update the app to vote" in it })
    }
}
