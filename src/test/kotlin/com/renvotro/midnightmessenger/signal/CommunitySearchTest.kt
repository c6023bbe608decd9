/*
 * Checks from the app's start that searching the Community tab for another account's community
 * shows its handle with an @ and never shows its group id. A peer creates an open community under
 * a handle with a nanoTime suffix in base 36. The test then skips the tour, opens the tab and
 * types the handle into the search field.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Community tab's search, over communities other people list. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class CommunitySearchTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Flattens the screen's texts into one string, used as the failure message of each assertion.
     */
    private fun text() = app.screenText().toString()

    @Test
    fun searchRowShowsTheCommunitysHandle() {
        NewUser.start(app)
        runBlocking { signUp() }
        // Worked example: a nanoTime of 35 would give moths followed by z, so each run's handle
        // differs from the last.
        val handle = "moths" + System.nanoTime().toString(36)
        val id = Peer("owner").account.createCommunity("Moth Watchers", handle, "Night walks", true, CommunityRules(CommunityRules.OPEN))
        app.tap("Skip tour")
        assertTrue(text(), app.tap("Community"))
        app.onNode(hasSetTextAction() and hasText("Search communities")).performTextInput(handle)
        assertTrue(text(), app.waitForText("@$handle"))
        // Checks every text on screen, so the id must not appear even as part of a longer text.
        assertFalse(text(), app.screenText().any { id in it })
    }
}
