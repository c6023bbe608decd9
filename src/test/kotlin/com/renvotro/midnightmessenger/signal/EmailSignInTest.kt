/*
 * Drives MainActivity through its screens to log in, by email code, to an account made elsewhere,
 * and then enters a wrong code. The steps are: turn on private chats, log in with a peer account's
 * username, ask for a code, give an email address and type 000000. It then checks that the screen
 * says the code doesn't work and that no shown text mentions an authenticator.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Logging in to an account made on another phone with a code from the email. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class EmailSignInTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Joins every visible text with " | " so that a failed assertion prints what the screen held.
     */
    private fun text() = app.screenText().joinToString(" | ")

    private fun type(value: String) {
        // Types into the last node that accepts text, which is taken to be the field of the step
        // now shown. `settle(1)` lets the UI catch up before the next tap.
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput(value)
        app.settle(1)
    }

    @Test
    fun aWrongEmailedCodeIsToldAsTheEmailsCode() {
        NewUser.start(app)
        val account = TestAccounts.peer("mailer")
        assertTrue(text(), app.tap("Private chats are off"))
        app.tapLast("Turn on")
        // `waitForText` runs first so the tap never fires before the screen appears. The `&&`
        // skips the tap if the text never shows.
        assertTrue(text(), app.waitForText("Log in") && app.tapLast("Log in"))
        type(account.username()!!)
        assertTrue(app.tapLast("Continue"))
        assertTrue(text(), app.waitForText("Send code") && app.tapLast("Send code"))
        type("mailer@example.com")
        assertTrue(app.tapLast("Continue"))
        assertTrue(text(), app.waitForText("Code from the email"))
        type("000000")
        assertTrue(app.tapLast("Continue"))
        assertTrue(text(), app.waitForText("That code doesn't work."))
        // The wrong-code message must not be told as an authenticator failure.
        assertFalse(text(), app.screenText().any { "authenticator" in it })
    }
}
