/*
 * Opens the Saved messages screen for a newly signed-up user. openSaved seeds the encrypted inbox
 * with one carrier conversation and one outgoing message, then marks that message saved, all
 * before the inbox button is clicked. The seeding finishes inside runBlocking first, so the saved
 * mark is already stored when the screen opens. Each test then reads all visible text through
 * screenText.
 */
package com.renvotro.midnightmessenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.AndroidSavedMessages
import com.renvotro.midnightmessenger.data.ConversationImport
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.SavedMessageRef
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.model.ChannelSecurity
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Saved messages, opened from the inbox with a message saved on this phone. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SavedMessagesTest {
    /**
     * The rule starts MainActivity for each test and exposes app.activity, which the helpers use
     * to reach the database and the saved-message store.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * All visible texts are joined into one string, used only as an assertion message so that a
     * failure shows the whole screen.
     */
    private fun text() = app.screenText().joinToString(" | ")

    /** Signs up, saves [body] sent to Grace on this phone, and opens Saved messages from the inbox. */
    private fun openSaved(body: String) {
        NewUser.start(app)
        // The repository is built directly on the activity's encrypted database and cipher, so the
        // data is written without going through the UI.
        val repository = UnifiedConversationRepository(EncryptedInboxDatabase.get(app.activity).inboxDao(), AndroidInboxCipher())
        runBlocking {
            repository.import(listOf(ConversationImport("carrier:2401", "Grace Hopper", "+15550002401", "See you", 2_000L, 0, ChannelSecurity.CARRIER_SMS)))
            // saveOutgoing writes into the conversation imported just above under the same id, and
            // returns the new message's id. The SavedMessageRef below is built from that id.
            val id = repository.saveOutgoing("carrier:2401", "+15550002401", body)
            // await keeps runBlocking open until the saved flag has been stored.
            AndroidSavedMessages.get(app.activity).setSaved(SavedMessageRef("carrier:2401", id), true).await()
        }
        app.onNodeWithContentDescription("Saved messages").performClick()
        // settle lets composition and pending work finish before any text is read.
        app.settle()
    }

    @Test
    fun savedMessageOpensToBeOrganisedAndASearchWithNoMatchSaysSo() {
        openSaved("Bring the compiler notes")
        // The inbox row behind shows the same words; the library's row comes last.
        assertTrue(text(), app.tapLast("Bring the compiler notes"))
        // Opening a saved message first offers to organise it. Both the prompt's title and its
        // explanation must show.
        assertTrue(text(), "Organize saved messages" in app.screenText() && "Collections group your saved messages." in app.screenText())
        assertTrue(text(), app.tap("Cancel"))
        // The node must accept text input and show "Search saved", which picks the search field
        // over any plain label.
        app.onNode(hasSetTextAction() and hasText("Search saved")).performTextInput("zebra")
        app.settle()
        // Both conditions together prove that an empty search result is reported as no match, not
        // as an empty library.
        assertTrue(text(), "No messages match." in app.screenText() && "Nothing saved yet. Open a message and save it to keep it here." !in app.screenText())
    }

    @Test
    fun aForwardLeftWithoutARecipientIsNotOfferedAgain() {
        openSaved("Bring the blueprints")
        // A forward is started and then left with Back before any recipient is chosen.
        assertTrue(text(), app.tapLast("Bring the blueprints") && app.tap("Forward to a new chat"))
        app.onNodeWithContentDescription("Back").performClick()
        app.settle()
        app.onNodeWithContentDescription("New chat").performClick()
        app.settle()
        assertTrue(app.tap("New chat"))
        // The new-chat screen must not carry over the abandoned forward.
        assertFalse(text(), "Forward to a new chat" in app.screenText())
    }
}
