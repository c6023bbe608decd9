/*
 * Drives MainActivity's Phone tab after NewUser.start. Contacts are written through
 * ContactBookStore.update and set into ContactBookCache, recent calls go in through
 * CallRecents.record, and a CarrierMSG peer comes from SignalHarness. Each test then taps through
 * screens by text or content description and waits with eventually or waitForText, because writes
 * reach the screen and the stores only later. Checks read back the shared state, the cache
 * snapshot or CallRecents.state, or the screen's text and, in one test, its pixels.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.calling.CallRecents
import com.renvotro.midnightmessenger.calling.RecentCall
import com.renvotro.midnightmessenger.calling.RecentDirection
import com.renvotro.midnightmessenger.calling.RecentKind
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import com.renvotro.midnightmessenger.contacts.LabeledValue
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signal.SignalMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Phone tab's people and call history: favourites set from a contact, invites over the contacts, the history's swipe. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PhoneTabRowsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * All screen text joined into one string, passed as the assertion message so a failure shows
     * what was on screen.
     */
    private fun text() = app.screenText().joinToString(" | ")

    @Test
    fun aContactIsMadeAFavouriteAndUnmadeFromItsScreen() {
        NewUser.start(app)
        val ada = BookContact(0L, ContactBook.newLocalLookup(), "Ada Lovelace", listOf(LabeledValue("Mobile", "+15550001111")), local = true)
        ContactBookCache.set(runBlocking { ContactBookStore(app.activity).update { ContactBook.upsert(it, ada) } })
        // The book holds only Ada, so single() finds her, and each call rereads the cache's
        // current snapshot.
        fun favourite() = ContactBookCache.snapshot!!.contacts.single().favourite
        assertTrue(app.tap("Phone"))
        app.onNodeWithContentDescription("Contacts").performClick()
        app.settle()
        assertTrue(text(), app.tap("Ada Lovelace"))
        app.onNodeWithContentDescription("More").performClick()
        app.settle()
        assertTrue(text(), app.tap("Add to favourites"))
        // Retried for up to 5 while the menu's change reaches the cache.
        assertTrue(eventually(5) { favourite() })
        app.onNodeWithContentDescription("More").performClick()
        app.settle()
        assertTrue(text(), app.tap("Remove from favourites"))
        assertTrue(eventually(5) { !favourite() })
    }

    @Test
    fun callHistoryHintTellsTheSwipeAndASwipeLeftDeletes() {
        NewUser.start(app)
        // A missed carrier call one minute old, with duration 0.
        CallRecents.record(RecentCall("call-1", RecentKind.CARRIER, RecentDirection.MISSED, System.currentTimeMillis() - 60_000L, 0, number = "+15550002222"))
        assertTrue(eventually(5) { CallRecents.state.value?.calls?.any { it.id == "call-1" } == true })
        assertTrue(app.tap("Phone"))
        assertTrue(text(), app.waitForText("Swipe a call right to call back, left to delete", 5))
        assertFalse(text(), "Swipe up to answer" in app.screenText())
        // The number's clickable row is swiped left; the call must then be gone from
        // CallRecents.state.
        app.onNode(hasText("+15550002222") and hasClickAction()).performTouchInput { swipeLeft() }
        app.settle()
        assertTrue(eventually(5) { CallRecents.state.value?.calls?.none { it.id == "call-1" } == true })
    }

    @Test
    fun contactsAreListedUnderTheirLetterWithNumbersLast() {
        NewUser.start(app)
        // Two names under letters and one that starts with a digit.
        val names = listOf("Zed Brown", "42nd Street Deli", "Ada Lovelace")
        names.forEach { name ->
            val contact = BookContact(0L, ContactBook.newLocalLookup(), name, emptyList(), local = true)
            ContactBookCache.set(runBlocking { ContactBookStore(app.activity).update { ContactBook.upsert(it, contact) } })
        }
        assertTrue(app.tap("Phone"))
        app.onNodeWithContentDescription("Contacts").performClick()
        app.settle()
        // Each letter's header, then its people (their avatar's initial, their name).
        val list = app.screenText().filter { it in names || it in listOf("A", "Z", "#") }
        // Letters appear twice, as the header and as the avatar's initial; the deli's header is
        // "#" and its avatar initial "4" is not kept by the filter, so "#" appears once and last.
        assertEquals(text(), listOf("A", "A", "Ada Lovelace", "Z", "Z", "Zed Brown", "#", "42nd Street Deli"), list)
    }

    @Test
    fun theNewCallSheetFindsSomeoneOnlyOnCarrierMsgByUsername() {
        NewUser.start(app)
        // This phone signs up, then finds ada by username and accepts her, so she is one of its
        // CarrierMSG people without being in the contact book.
        runBlocking { SignalHarness.signUp() }
        val ada = SignalHarness.Peer("ada")
        // Found by username and accepted: one of this phone's people on CarrierMSG, not in the contact book.
        runBlocking { SignalMessaging.findContact(app.activity, ada.username); SignalMessaging.acceptRequest(app.activity, ada.id) }
        // The tour may show after sign-up; it is skipped only if it appears within 3.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        assertTrue(app.tap("Phone"))
        assertTrue(text(), app.tap("New call"))
        // Typing "@ada" into the number field; the sheet must then list ada's username within 10.
        app.onNode(hasSetTextAction() and hasText("Enter a number")).performTextReplacement("@ada")
        app.settle()
        assertTrue(text(), "@ada" in app.screenText())
        assertTrue(text(), app.waitForText(ada.username, 10))
    }

    @Test
    fun dontSuggestAgainTakesSomeoneOffTheFrequentCalls() {
        NewUser.start(app)
        // An outgoing 90-second call one minute old, enough to show the frequent-calls section.
        CallRecents.record(RecentCall("call-f", RecentKind.CARRIER, RecentDirection.OUTGOING, System.currentTimeMillis() - 60_000L, 90, number = "+15550003333"))
        assertTrue(eventually(5) { CallRecents.state.value?.calls?.any { it.id == "call-f" } == true })
        assertTrue(app.tap("Phone"))
        assertTrue(text(), app.waitForText("People you call often", 5))
        assertTrue(text(), app.tap("+15550003333"))
        assertTrue(text(), app.tap("Don't suggest again"))
        // settle(1) inside the retry lets the screen recompose before each check of its text.
        assertTrue(eventually(5) { app.settle(1); "People you call often" !in app.screenText() })
    }

    /**
     * NATIVE graphics mode is needed for captureToImage to give real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun inviteFriendsCoversTheContactsPage() {
        NewUser.start(app)
        // No number to text: listed on the Contacts page, not offered by the invite picker.
        val pal = BookContact(0L, ContactBook.newLocalLookup(), "Pen Pal", emptyList(), local = true)
        ContactBookCache.set(runBlocking { ContactBookStore(app.activity).update { ContactBook.upsert(it, pal) } })
        assertTrue(app.tap("Phone"))
        app.onNodeWithContentDescription("Contacts").performClick()
        app.settle()
        app.onNodeWithContentDescription("Invite friends").performClick()
        app.settle()
        // Pen Pal has no number, so the invite picker's list is empty.
        assertTrue(text(), "No contacts with a phone number." in app.screenText())
        // The contact's row lies under the picker's empty list: there the invite screen shows only its background.
        val row = app.onNode(hasText("Pen Pal"), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val screen = app.onRoot().captureToImage().asAndroidBitmap()
        val colours = (row.left.toInt() until row.right.toInt()).flatMap { x -> (row.top.toInt() until row.bottom.toInt()).map { y -> screen.getPixel(x, y) } }
        // One colour across every pixel in the row's bounds means none of the row shows through
        // the picker.
        assertEquals(1, colours.toSet().size)
    }
}
