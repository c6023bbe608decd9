package com.renvotro.midnightmessenger.signal

import android.app.Activity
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
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SigbHarness.Peer
import com.renvotro.midnightmessenger.signal.SigbHarness.eventually
import com.renvotro.midnightmessenger.signal.SigbHarness.signUp
import com.renvotro.midnightmessenger.signal.SigbHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A 1:1 chat, opened as a new-message notification opens it: arrivals show while it is open, and it sends:
 *  texts, a file from the File tile, a message held until they're online. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SignalChatScreenTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun openChat(): Peer {
        NewUser.start(app)
        val me = runBlocking { signUp(delaySends = true) }
        // Signing in starts the intro tour; this test skips it.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        peer.say(me, "hi there")
        NewMessageOpen.open(peer.id)
        assertTrue(app.screenText().toString(), app.waitForText("hi there"))
        return peer
    }

    private fun send(text: String) {
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput(text)
        app.settle(1)
        app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
    }

    @Test
    fun showsArrivalsAndSends() {
        val peer = openChat()
        // Their key never changed: no safety-key warning.
        assertFalse(app.screenText().toString(), app.screenText().any { it.endsWith("safety key changed") })
        send("hello back")
        assertTrue(eventually { peer.inbox().any { it.text == "hello back" } })
    }

    @Test
    fun undoSendHoldsOnlyWhenSwitchedOnAndUndoKeepsTheDraft() {
        PrivacyTricksStore.setUndoSend(SigbHarness.ctx, true)
        val peer = openChat()
        send("oops")
        assertTrue(app.screenText().toString(), app.tap("Undo"))
        assertTrue(app.screenText().toString(), "oops" in app.screenText())
        assertFalse(peer.inbox().any { it.text == "oops" })
    }

    private fun tapDescribed(description: String) {
        app.onAllNodes(hasContentDescription(description) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
    }

    @Test
    fun fileTileTakesAFileThroughTheFilePath() {
        openChat()
        fun pick(name: String, bytes: ByteArray) {
            tapDescribed("Attach")
            tapDescribed("File")
            val picker = shadowOf(app.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Phone.picked(name, "text/plain", bytes)))
        }
        // A file that can't be read is refused in the file path's own words.
        pick("empty.txt", ByteArray(0))
        assertTrue(app.screenText().toString(), app.waitForText("Couldn't read this file"))
        // A text file is not media: its card asks before sending.
        pick("rota-notes.txt", "Mon Ada, Tue Bob".toByteArray())
        assertTrue(app.screenText().toString(), app.waitForText("Send file?") && "rota-notes.txt" in app.screenText())
    }

    @Test
    fun messagesHeldUntilTheyreOnlineReachThemOnce() {
        val peer = openChat()
        val texts = listOf("Call me when you land, whatever the hour", "Bring the spare key", "The ferry leaves at six")
        for (text in texts) {
            app.onNode(hasSetTextAction() and hasText("Message")).performTextInput(text)
            app.settle(1)
            app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
            app.settle()
            assertTrue(app.screenText().toString(), app.tap("When they're online"))
        }
        tapDescribed("Back")
        assertTrue(app.waitForText("Messages"))
        // The chats list sends them while the screen keeps drawing; then the last jittered send lands.
        repeat(60) { app.settle(1) }
        Thread.sleep(3_000)
        val arrived = peer.inbox()
        assertEquals(texts.map { 1 }, texts.map { text -> arrived.count { it.text == text } })
    }
}
