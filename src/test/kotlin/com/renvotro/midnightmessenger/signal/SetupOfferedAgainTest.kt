package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The account setup left before its end, from the app's start: You offers it again. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SetupOfferedAgainTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** Job: setup left for the Community tab is offered again on You, and reopens where it stopped. */
    @Test
    fun setupLeftForTheCommunityTabIsOfferedAgainOnYou() {
        app.toCommunitiesStep()
        assertTrue(app.tap("Explore communities"))
        listOf("You", "Account", "Set up private chats").forEach { assertTrue("nothing shows $it: ${app.screenText()}", app.tap(it)) }
        assertTrue(app.screenText().toString(), app.waitForText("Continue without picking"))
    }
}
