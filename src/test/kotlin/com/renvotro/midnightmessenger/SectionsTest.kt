/*
 * Opens each top-level section by tapping, starting after a new user's first start, with one test
 * per section. open taps the labels in order and fails with the current screen text if a label is
 * missing. It then expects one text that proves the target page was drawn.
 */
package com.renvotro.midnightmessenger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Each top-level section of MidnightApp, opened through the UI after a new user's first start. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SectionsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun open(vararg path: String, shows: String) {
        NewUser.start(app)
        // Each tap must succeed before the next one, because later labels are on pages that
        // earlier taps open.
        path.forEach { assertTrue("nothing shows $it: ${app.screenText()}", app.tap(it)) }
        assertTrue(app.screenText().toString(), shows in app.screenText())
    }

    /**
     * Messages is reached through Phone. A fresh user has no conversations, so the empty text
     * shows.
     */
    @Test fun messages() = open("Phone", "Messages", shows = "No conversations yet.")
    @Test fun phone() = open("Phone", shows = "New call")
    @Test fun community() = open("Community", shows = "Search communities")
    @Test fun wallet() = open("Wallet", shows = "Cardano wallet")
    @Test fun you() = open("You", shows = "Search settings")
    @Test fun cells() = open("You", "Your Lofts", shows = "Scan a Loft")
}
