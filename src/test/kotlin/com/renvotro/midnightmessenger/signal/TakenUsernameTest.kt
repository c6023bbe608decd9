package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Sign-up's username step, from the app's start, when the name typed is someone else's. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class TakenUsernameTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** Job: a username someone has offers ready alternatives, and one picked makes the account. */
    @Test
    fun aTakenUsernameOffersReadyAlternatives() {
        val taken = TestAccounts.peer("taken").username()!!
        app.toUsernameStep(taken)
        assertTrue(app.screenText().toString(), app.tap("$taken.night"))
        assertTrue(app.screenText().toString(), app.tapLast("Create account"))
        assertTrue(app.screenText().toString(), app.waitForText("Skip", 30))
        assertEquals("$taken.night", SignalMessaging.myUsername())
    }
}
