/*
 * Drives MainActivity through Compose rules. A peer's message is synced in, the tour is skipped,
 * the hub is opened from You by tapping its tagline, and a word is typed into its search field.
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
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The private AI hub under You: its on-phone search finds a chat by what was said in it. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PrivateAiUiTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun hubSearchFindsTheChat() {
        NewUser.start(app)
        // Sign-up and sync block the test thread, so the message is stored before any screen is
        // checked.
        val me = runBlocking { signUp() }
        Peer().say(me, "pizza on the roof tonight")
        runBlocking { SignalMessaging.sync(ctx) }
        // The tour prompt may not appear, so it is tapped only if it shows.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        assertTrue(app.tap("You"))
        // The hub is reached by tapping its tagline text; a miss prints the screen.
        assertTrue(app.screenText().toString(), app.tap("Runs on this phone. Nothing is sent."))
        // "roof" comes from the middle of the message, so the match must come from inside the
        // text, not only its start.
        app.onNode(hasSetTextAction() and hasText("Search your chats")).performTextInput("roof")
        // Waits for the matching chat text to show; a timeout prints the screen.
        assertTrue(app.screenText().toString(), app.waitForText("pizza on the roof", 10))
    }
}
