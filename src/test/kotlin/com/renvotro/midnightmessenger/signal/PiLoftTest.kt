/*
 * Two Robolectric tests of a user-owned Pi Loft. The first walks the Compose screens to build the
 * setup file, takes it from the share chooser's intent, has OtherClients play the Pi redeeming it,
 * and checks the node card after a refresh. The second skips the UI: it takes setup codes from
 * CellOwnerSync, starts Pis on the relay, changes their reported state and runs SignalSyncWorker
 * passes. It counts posted notifications through the shadow NotificationManager.
 */
package com.renvotro.midnightmessenger.signal

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.runWorker
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Lofts on a Raspberry Pi the user owns: the setup file, the Pi joining with it, and its offline alert. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PiLoftTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Joins every visible text into one string, used as an assert message so a failure prints what
     * was on screen.
     */
    private fun text() = app.screenText().joinToString(" | ")

    /**
     * Types into the editable field labelled label, then settles one step so validation text
     * updates before the next assert.
     */
    private fun field(label: String, value: String) {
        app.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
        app.settle(1)
    }

    @Test
    fun piStartedWithTheSetupFileShowsOwnedAndAttested() {
        NewUser.start(app)
        runBlocking { SignalHarness.signUp("pi") }
        // The tour prompt may not appear, so it is tapped only if it shows within the short wait.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        // Each tap must find its target, or the assert names the missing one and prints the
        // screen.
        listOf("You", "Run a Loft", "Run on a Raspberry Pi").forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }
        field("Wi-Fi name", "Home")
        // A 5-character password triggers the 8-to-63 rule.
        field("Wi-Fi password", "short")
        assertTrue(text(), "A Wi-Fi password has 8 to 63 characters." in app.screenText())
        // The input is appended to the field, so the password becomes "short horse battery" and
        // the length error goes.
        field("Wi-Fi password", " horse battery")
        // Lowercase "gb" is written to the file as "GB".
        field("Wi-Fi country", "gb")
        // With all three fields valid, no message starting "A Wi-Fi" or "Add the" remains.
        assertFalse(text(), app.screenText().any { it.startsWith("A Wi-Fi") || it.startsWith("Add the") })
        assertTrue(app.tap("Save or share carriermsg-loft.txt"))
        // Waits until the save tap starts an activity, the chooser. The file text is the
        // EXTRA_TEXT of the intent wrapped in its EXTRA_INTENT.
        assertTrue(text(), SignalHarness.eventually { shadowOf(app.activity).peekNextStartedActivity() != null })
        val chooser = shadowOf(app.activity).nextStartedActivity
        val file = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(file, "wifi_name = Home" in file && "wifi_password = short horse battery" in file && "wifi_country = GB" in file)
        // The Pi boots with the file and redeems its setup code; the app then attests it as the owner's.
        OtherClients.piStarts(file)
        // Refresh makes the app fetch the node again; the attested status is given a longer wait.
        app.onNodeWithContentDescription("Refresh").performClick()
        assertTrue(text(), app.waitForText("Ownership attested", 30))
        val shown = app.screenText()
        // Model and version on the card match what piStarts reported: "pi4" and "1.4.2".
        assertTrue(text(), listOf("Raspberry Pi 4 · v1.4.2", "Online", "First week: counts after it",
            "Planned: not started for Loft keepers yet").all { it in shown })
        assertTrue(text(), shown.any { it.startsWith("Relaying · Ownership attested · ") })
    }

    @Test
    fun ownedLoftGoingOfflineAlertsOnce() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        SignalHarness.signUp("pioff")
        // setupCode needs the signed-in account. piStarts reads only the setup_code line, so that
        // line alone stands in for the file.
        val setup = CellOwnerSync.setupCode(ctx, SignalMessaging.account!!)
        val node = OtherClients.piStarts("setup_code = ${setup.code}")
        val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Background passes, as WorkManager runs them: the Loft is seen online, then goes offline.
        CellOwnerSync.refresh(ctx, SignalMessaging.account!!)
        runWorker(::SignalSyncWorker)
        assertEquals(0, notifications.allNotifications.size)
        // After the Pi reports offline, the next pass posts exactly one notification, carrying the
        // offline status text.
        OtherClients.piState(node, online = false)
        runWorker(::SignalSyncWorker)
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(ctx.getString(com.renvotro.midnightmessenger.R.string.cell_globe_status_offline),
            shadowOf(notifications.allNotifications.single()).contentText)
        // Dismissed, and still offline at the next pass: not told again.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runWorker(::SignalSyncWorker)
        assertEquals(0, notifications.allNotifications.size)
        // A second Pi that was never seen online before it went down says nothing.
        val second = OtherClients.piStarts("setup_code = ${CellOwnerSync.setupCode(ctx, SignalMessaging.account!!).code}")
        OtherClients.piState(second, online = false)
        CellOwnerSync.refresh(ctx, SignalMessaging.account!!)
        runWorker(::SignalSyncWorker)
        assertEquals(0, notifications.allNotifications.size)
    }
}
