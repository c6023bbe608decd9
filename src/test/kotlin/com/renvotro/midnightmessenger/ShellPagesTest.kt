/*
 * Walks a newly signed-up user through pages under You, Phone and Wallet. It checks what each page
 * shows or stores. open signs up and taps a path of labels. The tests then read screen text,
 * intents the activity started, shared preferences or the app's stores. Several jobs finish off
 * the main thread, so saved, waitUntil and the repeat loops poll with real sleeps and
 * app.settle(1) between checks. Hide-IP mode and the contact book cache live in objects outside
 * the activity, so those tests set them back when they finish.
 */
package com.renvotro.midnightmessenger

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.renvotro.midnightmessenger.carrier.ContactsStandIn
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs reached through the You pages and the inbox's new-chat button. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ShellPagesTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().joinToString(" | ")

    private fun open(vararg path: String) {
        NewUser.start(app)
        // Each label must be tappable before the next, since it opens the page that holds the next
        // one.
        path.forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }
    }

    @Test
    fun reportABugOpensTheFormForThisVersion() {
        open("You", "Help", "Report a bug")
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity returns the one that Report a bug sent.
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Only the fixed start of the address is checked. The app's version follows v=, so it may
        // change between builds.
        assertTrue(started.dataString!!.startsWith("https://report.example/bug?from=android&v="))
    }

    @Test
    fun appearanceChoiceIsSavedForTheNextStart() {
        open("You", "Appearance")
        // getPreferences is the activity's own preferences file, which is where the appearance
        // choice is expected.
        val prefs = app.activity.getPreferences(Context.MODE_PRIVATE)
        val before = prefs.all.toMap()
        assertTrue(text(), app.tap("Paper"))
        // The one Paper tap must write both keys.
        assertEquals("LIGHT", prefs.getString("colorMode", null))
        assertEquals("chosen", prefs.getString("colorModeChoice", null))
    }

    @Test
    fun appLockNeedsAScreenLockToTurnOn() {
        open("You", "Privacy", "Manage app lock")
        assertTrue(text(), "Private entrance" in app.screenText())
        assertTrue(app.tap("App lock"))
        // Apply tries to turn the lock on. The status row must still say Off.
        assertTrue(app.tap("Apply"))
        // This phone has no screen lock, so the lock stays off and says why.
        assertTrue(text(), "Set up a screen lock in phone settings, then turn on App lock." in app.screenText())
        assertTrue(text(), app.screenText().any { it.startsWith("App lock:") && it.contains("Off") })
    }

    /** Answers the phone's open lock prompt as the owner does. */
    private fun approvePrompt() {
        // Idling the main looper for a second lets the prompt that Apply opened register before it
        // is answered.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The open biometric session is completed as a successful authentication.
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The looper runs the success callbacks first, and then composition settles.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        app.settle()
    }

    /** The lock's setting is saved off the main thread; waits until [check] holds. */
    private fun saved(check: () -> Boolean): Boolean {
        // Up to 40 tries, 100 ms apart, give about four seconds of real time. The final check
        // decides the result.
        repeat(40) { if (check()) return true; Thread.sleep(100); app.settle(1) }
        return check()
    }

    @Test
    fun theLockScreenTurnsTheLockOffAfterThePrompt() {
        // This phone has a screen lock and a fingerprint.
        shadowOf(app.activity.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
        com.renvotro.midnightmessenger.wallet.FingerprintStandIn.enroll(app.activity)
        open("You", "Privacy", "Manage app lock")
        assertTrue(app.tap("App lock"))
        // "Right away" is chosen so that leaving and returning locks the app at once.
        assertTrue(app.tap("Right away"))
        assertTrue(app.tap("Apply"))
        approvePrompt()
        // The lock setting is read straight from the storage rather than from the screen.
        val storage = com.renvotro.midnightmessenger.privacy.AndroidAppProtectionStorage(app.activity.application)
        assertTrue(saved { storage.read().enabled })
        // Away and back: locked. Its own unlock prompt is put aside, so the lock screen's buttons show.
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        app.settle()
        app.tap("Cancel")
        assertTrue(text(), "Confirm and unlock" in app.screenText())
        assertTrue(text(), app.tap("Confirm and turn off app lock"))
        approvePrompt()
        // After the second prompt succeeds, the stored setting must turn off and the lock screen
        // must go away.
        assertTrue(saved { !storage.read().enabled })
        app.settle(1)
        assertFalse(text(), "Confirm and unlock" in app.screenText())
    }

    @Test
    fun quietHoursScheduleStartsAtTenAndMoves() {
        open("You", "Notifications", "Quiet hours")
        // The default schedule runs from 10:00 PM to 7:00 AM.
        assertTrue(text(), "10:00 PM" in app.screenText() && "7:00 AM" in app.screenText())
        // The first +30m moves the start.
        assertTrue(app.tap("+30m"))
        assertTrue(text(), "10:30 PM" in app.screenText())
    }


    @Test
    fun hideMyIpThroughLoftsIsKept() {
        open("You", "Privacy")
        assertTrue(app.tap("Through Lofts"))
        // The tap sets both the in-memory mode and the "mode" key in the hide_my_ip preferences.
        assertEquals(com.renvotro.midnightmessenger.privacy.HideIpMode.CELLS, com.renvotro.midnightmessenger.privacy.HideIp.mode.value)
        assertEquals("cells", app.activity.getSharedPreferences("hide_my_ip", Context.MODE_PRIVATE).getString("mode", null))
        // The mode is set back to OFF so that later tests in the same process do not start with it
        // changed.
        com.renvotro.midnightmessenger.privacy.HideIp.setMode(app.activity, com.renvotro.midnightmessenger.privacy.HideIpMode.OFF)
    }

    @Test
    fun technicalDetailsSayWhatTheyHoldUntilOpened() {
        open("You", "Privacy")
        assertTrue(text(), "Settings for people who like details." in app.screenText())
        // The details section stays closed, showing only its summary, until it is tapped.
        assertFalse(text(), "Chat delivery details" in app.screenText())
        assertTrue(app.tap("Technical details"))
        assertTrue(text(), "Chat delivery details" in app.screenText())
    }

    @Test
    fun networkPageSaysWhatHidesTheIpAndOffersTor() {
        open("You", "Privacy", "How private chats work")
        assertTrue(text(), "Servers can see your IP address." in app.screenText())
        // The finally block puts the mode back to OFF even when an assertion fails.
        try {
            assertTrue(app.tap("Switch to Tor"))
            assertEquals(com.renvotro.midnightmessenger.privacy.HideIpMode.TOR, com.renvotro.midnightmessenger.privacy.HideIp.mode.value)
            // Only the start and end of the notice are matched. The middle may vary.
            assertTrue(text(), app.screenText().any { it.startsWith("Connecting to Tor") && it.endsWith("Messages wait until then.") })
        } finally {
            com.renvotro.midnightmessenger.privacy.HideIp.setMode(app.activity, com.renvotro.midnightmessenger.privacy.HideIpMode.OFF)
        }
    }

    @Test
    fun walletSetupCeremonyWaitsForTheChecklist() {
        open("Wallet", "Set up")
        assertTrue(text(), "Step 1 of 4" in app.screenText())
        app.tap("Continue")
        // Continue without ticks keeps the ceremony on step 1 and shows a hint.
        assertTrue(text(), "Step 1 of 4" in app.screenText() && "Tick every item first" in app.screenText())
        listOf("I'll keep them in a private place", "I'll write my words on paper", "I understand I hold the keys").forEach {
            assertTrue(it, app.tap(it))
        }
        // With all three items ticked, Continue moves on to step 2.
        assertTrue(app.tap("Continue"))
        assertTrue(text(), "Step 2 of 4" in app.screenText())
    }

    @Test
    fun newCallSheetOffersNumberOrUsername() {
        open("Phone", "New call")
        assertTrue(text(), "Enter a number" in app.screenText())
    }

    @Test
    fun contactsInviteAndPhoneContactsNeedPeopleOrPermission() {
        open("Phone")
        app.onNodeWithContentDescription("Contacts").performClick()
        app.settle()
        // A new user has no contacts. The invite page shows its limit and that no contact has a
        // phone number.
        assertTrue(text(), "No contacts yet." in app.screenText())
        app.onNodeWithContentDescription("Invite friends").performClick()
        app.settle()
        assertTrue(text(), "Choose up to 20 people. Nothing is sent yet." in app.screenText())
        assertTrue(text(), "No contacts with a phone number." in app.screenText())
    }

    @Test
    fun phoneContactsAskForTheContactsPermission() {
        open("Phone")
        app.onNodeWithContentDescription("Contacts").performClick()
        app.settle()
        app.onNodeWithContentDescription("Contact options").performClick()
        app.settle()
        assertTrue(app.tap("Phone contacts"))
        // The contacts permission is not granted here, so choosing Phone contacts asks for it.
        assertTrue(text(), "Allow contacts" in app.screenText())
    }

    @Test
    fun aboutTheDeveloperShowsTheTipOnTheTestNetwork() {
        open("You", "Help", "About the developer")
        // The page must show the developer's name together with the test-network notice.
        assertTrue(text(), "Alex Morgan" in app.screenText() && "You are on Preview, a test network." in app.screenText())
    }

    @Test
    fun walletTabConnectsOnOpenAndDisconnectClearsIt() {
        open("Wallet")
        // Opening the tab already tried to connect, so there is a connection to clear.
        assertTrue(text(), app.tap("Disconnect"))
        val notices = listOf("Connection cleared. Local messages and wallet preparation are kept.",
            "Balances hidden. Provider disconnect could not be confirmed.")
        // The provider answers off the main thread, on the real clock.
        repeat(50) { if (notices.none { it in app.screenText() }) { Thread.sleep(100); app.settle(1) } }
        assertTrue(text(), notices.any { it in app.screenText() })
    }

    @Test
    fun carrierCallIsReviewedAsNotEncryptedBeforeDialling() {
        open("Phone", "New call")
        // The number field is the sheet's last text field, taken by indexing one below the node
        // count.
        app.onAllNodes(hasSetTextAction()).let { fields -> fields[fields.fetchSemanticsNodes().size - 1] }.performTextInput("+15550001111")
        app.settle()
        assertTrue(app.tap("Call"))
        // Calling a typed number over the carrier first shows a review warning that the call is
        // not end-to-end encrypted.
        assertTrue(text(), "This call is not end-to-end encrypted." in app.screenText())
    }

    @Test
    fun buildTestCenterKeepsTheTestersResults() {
        open("Phone")
        app.onNodeWithContentDescription("Set up phone services").performClick()
        app.settle()
        assertTrue(text(), app.tap("Set up SMS"))
        assertTrue(text(), app.tap("Help & advanced settings"))
        assertTrue(text(), app.tap("Build-safety test center"))
        // With no results yet, the checklist stands at 0%.
        assertTrue(text(), "Phone checklist · 0%" in app.screenText())
        // A tester's result is kept per check and counts toward the checklist.
        assertTrue(app.tap("Pass"))
        assertTrue(text(), "Phone checklist · 0%" !in app.screenText())
        // One Pass moves the percentage and stores "PASSED" in the phone_build_checks preferences.
        assertTrue(app.activity.getSharedPreferences("phone_build_checks", Context.MODE_PRIVATE).all.containsValue("PASSED"))
    }

    /** Phone › Contacts with the phone's address book holding Ada. */
    private fun contactsWithAda(): ContactsStandIn {
        // The address book is set up with one person before the app opens, so that it is there
        // when the app reads it.
        val phone = ContactsStandIn.install()
        phone.person("Ada Lovelace", "+15550001111")
        open("Phone")
        app.onNodeWithContentDescription("Contacts").performClick()
        app.settle()
        return phone
    }

    @Test
    fun contactsRefreshFromThePhone() {
        contactsWithAda()
        // Opening Contacts alone does not import the phone's book. It stays empty until Refresh is
        // tapped.
        assertTrue(text(), "No contacts yet." in app.screenText())
        app.onNodeWithContentDescription("Contact options").performClick()
        app.settle()
        assertTrue(text(), app.tap("Refresh"))
        try {
            // Each poll settles once. Up to five seconds are allowed for the refreshed name to
            // show.
            app.waitUntil(5_000) { app.settle(1); "Ada Lovelace" in app.screenText() }
            // The stored contact book must hold exactly that one name, which shows that the
            // refresh was saved and not only drawn.
            assertEquals(listOf("Ada Lovelace"), kotlinx.coroutines.runBlocking { ContactBookStore(app.activity).read()!!.contacts.map { it.name } })
        } finally {
            // The book's cache outlives the test's files.
            com.renvotro.midnightmessenger.ui.ContactBookCache.set(null)
        }
    }

    @Test
    fun frequentContactsOfferToTextThem() {
        open("Phone")
        Phone.install()
        // One text was sent a minute ago. The recent-texts suggestions are built from that.
        Phone.sms("+15550002222", "On my way", System.currentTimeMillis() - 60_000L, box = "sent")
        app.onNodeWithContentDescription("Contacts").performClick()
        // No settle follows the click. The waitUntil loop settles on each poll instead.
        app.waitUntil(5_000) { app.settle(1); "Based on recent texts" in app.screenText() }
        assertTrue(text(), app.tap("Message"))
        // Message opens a new chat with that number already filled in.
        assertTrue(text(), "New chat" in app.screenText() && "+15550002222" in app.screenText())
    }

    @Test
    fun dialSuggestionsShowTheContactsPhoto() {
        val phone = ContactsStandIn.install()
        phone.person("Ada Lovelace", "+15550001111")
        open("Phone", "New call")
        // A partial number is enough to match the one person in the address book.
        app.onAllNodes(hasSetTextAction()).let { fields -> fields[fields.fetchSemanticsNodes().size - 1] }.performTextInput("5550001")
        app.waitUntil(5_000) { app.settle(1); "Ada Lovelace" in app.screenText() && phone.photoAsks.isNotEmpty() }
        // The first photo request must be for that person's entry. This shows that the photo
        // lookup ran, not just that the name matched.
        assertEquals("lk-Ada Lovelace", phone.photoAsks.first())
    }

    @Test
    fun identityShieldDetailsOpenFromYou() {
        open("You")
        // A new user's identity starts out unverified.
        assertTrue(text(), "Not verified yet" in app.screenText())
        assertTrue(app.tap("View details"))
        assertTrue(text(), "Your shield" in app.screenText())
    }

    @Test
    fun settingsSearchFindsAndClears() {
        open("You")
        // The first text field on the You page is the settings search.
        app.onAllNodes(hasSetTextAction())[0].performTextInput("Quiet hours")
        app.settle()
        assertTrue(text(), app.screenText().count { it == "Quiet hours" } > 0)
        // Clearing the search must remove the match it found.
        app.onNodeWithContentDescription("Clear search").performClick()
        app.settle()
        assertTrue(text(), "Quiet hours" !in app.screenText())
    }
}
