/*
 * Starts the app as a new user, opens the Wallet tab and checks the test-wallet card's labels. It
 * then checks that the card's Send button launches MidnightTestWalletActivity with openAction set
 * to send.
 */
package com.renvotro.midnightmessenger.wallet

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Wallet tab after a new user's first start: the test-wallet card and where its buttons lead. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class WalletTabTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun sendOnTheTestWalletCardOpensTheTestWalletOnItsSendView() {
        NewUser.start(app)
        assertTrue(app.tap("Wallet"))
        val shown = app.screenText()
        // A missing label fails with the whole screen text in the message.
        listOf("Test wallet · Preview", "Receive", "Scan", "Manage test wallet", "Cardano wallet")
            .forEach { assertTrue("$it missing: $shown", it in shown) }
        val launched = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Drains the activities Robolectric recorded during start-up, so the next one read can
        // only come from tapping Send.
        while (launched.nextStartedActivity != null) Unit
        assertTrue(app.tap("Send"))
        val intent = launched.nextStartedActivity
        assertEquals(MidnightTestWalletActivity::class.java.name, intent.component?.className)
        assertEquals("send", intent.getStringExtra("openAction"))
    }
}
