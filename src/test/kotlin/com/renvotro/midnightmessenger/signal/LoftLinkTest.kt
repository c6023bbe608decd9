package com.renvotro.midnightmessenger.signal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Linking this relay's Loft to the account: from the link it shows, and from the code the Loft is told. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LoftLinkTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().joinToString(" | ")

    /** The relay has one Loft, and a Loft one operator: the next test finds it free. */
    @After
    fun unlinkTheLoft() {
        runBlocking { SignalMessaging.unlinkOperatorCell("local-cell") }
    }

    private fun signedIn(vararg path: String) {
        NewUser.start(app)
        runBlocking { SignalHarness.signUp("loft") }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        path.forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }
    }

    /** The link the Loft shows, with [secret], opens the app and is activated there. */
    private fun activateFromLink(secret: String) {
        // The link opens the app, as the system hands a link to the running activity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("midnightselect://cell#c=local-cell&k=$secret"))
            .setClass(app.activity, MainActivity::class.java)
        app.runOnUiThread {
            val launch = app.activity.intent
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(app.activity, link)
            app.activity.intent = launch
        }
        // The link stands in for the scan: the Lofts page asks to activate the Loft it names.
        assertTrue(text(), app.waitForText("Activate Loft"))
        assertTrue(app.tapLast("Activate Loft"))
    }

    @Test
    fun openedLoftLinkActivatesTheLoft() {
        signedIn()
        activateFromLink(OtherClients.loftSecret())
        assertTrue(text(), app.waitForText("Unlink Loft"))
    }

    /** Job: a Loft code the relay refuses says why. */
    @Test
    fun aRefusedLoftCodeSaysWhy() {
        signedIn()
        activateFromLink("A".repeat(22))
        assertTrue(text(), app.waitForText("This code expired or was already used. Refresh the code on your Loft and scan again."))
    }

    @Test
    fun codeTheLoftRedeemsLinksIt() {
        signedIn("You", "Run a Loft")
        assertTrue(text(), app.waitForText("Get a new code"))
        assertTrue(app.tap("Get a new code"))
        assertTrue(text(), app.waitForText("-"))
        val code = app.screenText().first { it.matches(Regex("^[0-9A-Z]{4}-[0-9A-Z]{4}$")) }
        // The operator types the code into the Loft, which redeems it at the relay.
        assertEquals(200, OtherClients.loftRedeems(code))
        assertEquals(404, OtherClients.loftRedeems(code))
        assertTrue(app.tap("Refresh linked Lofts"))
        assertTrue(text(), app.waitForText("Unlink Loft"))
    }
}
