/*
 * Walks the phone contacts screen over contacts added through ContactsStandIn. It covers the list,
 * a contact's sheet with its numbers and actions, the export review and the call review, then
 * searches by name and by number. waitFor takes turns moving the main looper clock and sleeping,
 * because the sheet loads off the main thread and draws in a dialog window. search replaces the
 * text of the last text field and settles.
 */
package com.renvotro.midnightmessenger.contacts

import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.carrier.ContactsStandIn
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Phone → Contacts → Phone contacts, on the phone's contacts provider (ContactsStandIn). */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PhoneContactsScreenTest {
    /**
     * Owns MainActivity and the Compose tree that the helpers read.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Screen texts joined for use as assertion messages.
     */
    private fun text() = app.screenText().joinToString(" | ")

    /** Waits for [text] while the phone's clock moves on (Robolectric's looper clock stands still
     *  unless the test moves it, and the sheet's dialog window draws on its frames). */
    private fun waitFor(text: String): Boolean {
        // Up to 40 rounds, each moving the looper clock 250 ms and sleeping 250 ms, so roughly 10
        // s of looper time and real time before it gives up.
        repeat(40) {
            if (app.screenText().any { text in it }) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // Sends pending snapshot state changes, so recomposition sees them before the frame
            // settles.
            Snapshot.sendApplyNotifications()
            app.settle(1)
            // the sheet loads off the main thread, on the real clock
            Thread.sleep(250)
        }
        // One last check after the final round.
        return app.screenText().any { text in it }
    }

    private fun search(query: String) {
        // The last node with a set-text action; its index is the node count minus one.
        val field = app.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }
        // Cleared first so a new query replaces the old one; an empty query only clears the field.
        field.performTextClearance()
        if (query.isNotEmpty()) field.performTextInput(query)
        app.settle()
    }

    @Test
    fun phoneContactsAreListedOpenedWithTheirActionsAndSearched() {
        val book = ContactsStandIn.install()
        // Ada has a mobile number, a work number and one email, which give the export review's
        // "Phone numbers (2)" and "Emails (1)".
        book.add("Ada Lovelace", listOf("+1 202 555 0143" to Phone.TYPE_MOBILE, "+1 202 555 0199" to Phone.TYPE_WORK), listOf("ada@example.org"))
        book.add("Grace Hopper", listOf("+1 415 555 0100" to Phone.TYPE_HOME))
        NewUser.start(app)
        assertTrue(app.tap("Phone"))
        app.onNodeWithContentDescription("Contacts").performClick()
        app.settle()
        app.onNodeWithContentDescription("Contact options").performClick()
        app.settle()
        assertTrue(app.tap("Phone contacts"))
        // Both contacts are listed before any search.
        assertTrue(text(), app.waitForText("Grace Hopper") && "Ada Lovelace" in app.screenText())
        // The contact's sheet: both numbers with their labels, the fields an export would take, then
        // the carrier call review.
        assertTrue(app.tap("Ada Lovelace"))
        // Waits for the work number, the second of Ada's numbers, through waitFor, since the sheet
        // is in a dialog.
        assertTrue(text(), waitFor("+1 202 555 0199"))
        val sheet = app.screenText()
        assertTrue(text(), listOf("Mobile", "+1 202 555 0143", "Work", "Message", "Call").all { it in sheet })
        assertTrue(app.tap("More"))
        assertTrue(app.tap("Export contact"))
        assertTrue(text(), waitFor("Phone numbers (2)") && "Emails (1)" in app.screenText())
        assertTrue(app.tap("Back"))
        // Call opens the carrier call review with the not-encrypted notice; Cancel leaves it, and
        // Close shuts the sheet.
        assertTrue(app.tap("Call"))
        assertTrue(text(), "This call is not end-to-end encrypted." in app.screenText())
        assertTrue(app.tap("Cancel"))
        assertTrue(app.tap("Close"))
        // By name, then by number (the provider's phone filter).
        search("Gra")
        assertTrue(text(), app.waitForText("Grace Hopper") && "Ada Lovelace" !in app.screenText())
        // "202 555" matches only Ada, whose two numbers both start +1 202 555.
        search("202 555")
        assertTrue(text(), app.waitForText("Ada Lovelace") && "Grace Hopper" !in app.screenText())
    }
}
