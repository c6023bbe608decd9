package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * You › Account › Linked devices › Manage. The dialog fetches the list from the row's composition
 * and reads it in its own window's; this rule runs that fetch's continuation on the main thread,
 * as a phone does. (The older rule resumes it on the IO thread that fetched, where the write can
 * land while the dialog window's first composition runs, and that composition then misses it.)
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LinkedDevicesDialogTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsThisPhoneAndOffersLinking() {
        NewUser.start(app)
        runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        listOf("You", "Account", "Manage").forEach { assertTrue(app.screenText().toString(), app.tap(it)) }
        assertTrue(app.screenText().toString(), app.waitForText("Link a new device", 10))
        assertTrue("This phone" in app.screenText())
    }
}
