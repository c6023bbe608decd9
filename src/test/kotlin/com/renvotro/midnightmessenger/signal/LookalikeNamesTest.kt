/*
 * Drives the real activity through two paths where a name imitates a built-in handle. The first
 * walks sign-up from the switched-off state and types a lookalike username; the second signs up,
 * has a peer set a lookalike profile name and message in, then opens their profile from the chat.
 * Every step waits on screen text, so the asserted strings must match the app's wording exactly.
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
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Names passing for the app's own handles: refused at sign-up, flagged on a profile. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LookalikeNamesTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** Job: sign-up refuses a username that imitates a built-in handle, with the app's "reserved" message. */
    @Test
    fun aLookalikeUsernameIsRefusedAtSignUp() {
        NewUser.start(app)
        assertTrue(app.screenText().toString(), app.tap("Private chats are off"))
        app.tapLast("Turn on")
        assertTrue(app.screenText().toString(), app.waitForText("Create account"))
        app.tapLast("Create account")
        app.tapLast("Create account")
        assertTrue(app.screenText().toString(), app.waitForText("Choose a username"))
        // More than one node can carry the Username label and a text action; the last one fetched
        // is the one typed into.
        app.onAllNodes(hasSetTextAction() and hasText("Username")).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("ravenm00r")
        app.settle(2)
        app.tapLast("Create account")
        assertTrue(app.screenText().toString(), app.waitForText("That username is reserved. Pick another one."))
        // A null account id shows sign-up stopped before any account was made, not only that the
        // message appeared.
        assertNull(SignalMessaging.myAccountId())
    }

    /** Job: the profile of someone whose name resembles a built-in handle warns that they aren't that account. */
    @Test
    fun aProfilePassingForABuiltInHandleIsFlagged() {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        // The lookalike name is set before the message is sent, so it is on the chat screen to be
        // tapped once the chat opens.
        peer.account.setProfile("Ravenmoor Support", null, null)
        peer.say(me, "your account needs checking")
        NewMessageOpen.open(peer.id)
        assertTrue(app.screenText().toString(), app.waitForText("your account needs checking"))
        assertTrue(app.screenText().toString(), app.tap("Ravenmoor Support"))
        assertTrue(app.screenText().toString(), app.waitForText("This name looks like ravenmoor, but this isn't that account."))
    }
}
