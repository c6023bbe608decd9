/*
 * Drives Cher Ami's chat in two ways: through MainActivity and through CherAmiCompanion directly.
 * The UI tests open the chat from You and send lines with say, which waits for her exact reply.
 * They reach Settings or the guide through the More menu. The direct tests send through
 * CherAmiCompanion.send, then load what was kept and call forget so the next test starts with
 * nothing learnt. The loaded facts are copied into a list before forget runs, so the assertions
 * don't depend on the cleared state.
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
import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Cher Ami's chat, opened from You: what she learnt about you in it, and her guide from its menu. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class CherAmiMemoryTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun openChat() {
        NewUser.start(app)
        assertTrue(app.tap("You"))
        assertTrue(app.screenText().toString(), app.tap("Open chat"))
    }

    private fun say(text: String, reply: String) {
        // The input is found by its placeholder. Send is clicked through its semantics action
        // after a settle, so the typed text is in place first.
        app.onNode(hasSetTextAction() and hasText("Ask Cher Ami anything")).performTextInput(text)
        app.settle(1)
        app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(app.screenText().toString(), app.waitForText(reply))
    }

    /**
     * Opens the More menu, lets it appear, then taps the item by its visible text.
     */
    private fun menu(item: String) {
        app.onNode(hasContentDescription("More") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
        assertTrue(app.screenText().toString(), app.tap(item))
    }

    @Test
    fun likesAndAvoidsAreListedAndDeletedOneByOne() {
        openChat()
        say("i like jazz", "Noted: you like jazz.")
        say("no jokes about mondays", "Understood: no jokes about mondays.")
        menu("Settings")
        assertTrue(app.screenText().toString(), app.screenText().containsAll(listOf("You like", "jazz", "No jokes about", "mondays")))
        // The first Delete on the page is the liked topic's (no facts are kept).
        app.onAllNodes(hasText("Delete") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        // eventually retries until likes is empty, and the avoid list must still hold mondays
        // alone.
        assertTrue(eventually { CherAmiCompanion.state.value!!.likes.isEmpty() })
        assertEquals(listOf("mondays"), CherAmiCompanion.state.value!!.avoid.map { it.text })
        app.settle()
        assertTrue(app.screenText().toString(), "jazz" !in app.screenText() && "You like" !in app.screenText())
    }

    @Test
    fun whatSheLearntSurvivesALongChat() = runBlocking {
        val context = app.activity
        CherAmiCompanion.send(context, "remember that my sister is Mia")
        // A long chat in a non-Latin script: its kept turns alone pass the file's size cap.
        repeat(100) { CherAmiCompanion.send(context, "夜".repeat(4000)) }
        CherAmiCompanion.send(context, "remember that the dog is Rex")
        // Read from the file again, as after a restart.
        CherAmiCompanion.forget()
        val facts = CherAmiCompanion.load(context).facts.map { it.text }
        // Dropped again, so that the next test starts with nothing learnt.
        CherAmiCompanion.forget()
        assertTrue(facts.toString(), facts.containsAll(listOf("my sister is Mia", "the dog is Rex")))
    }

    @Test
    fun forgetItMeaningNeverMindKeepsFacts() = runBlocking {
        val context = app.activity
        CherAmiCompanion.send(context, "remember that Keith is my brother")
        // "forget it" right after a fact isn't taken as a request to drop it: the loaded facts are
        // exactly that one sentence.
        CherAmiCompanion.send(context, "forget it")
        val facts = CherAmiCompanion.load(context).facts.map { it.text }
        CherAmiCompanion.forget()
        assertEquals(listOf("Keith is my brother"), facts)
    }

    @Test
    fun guideOpensFromTheChatMenu() {
        openChat()
        // The menu item labelled Open leads to the guide's first page.
        menu("Open")
        assertTrue(app.screenText().toString(), app.waitForText("Meet Cher Ami"))
    }
}
