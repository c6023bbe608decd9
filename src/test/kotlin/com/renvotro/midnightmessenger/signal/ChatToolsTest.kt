/*
 * Runs MainActivity under Compose on a fixed small screen to check two helpers of a one-to-one
 * chat: writing help in the composer, and message reminders. withPeer signs a new user in and
 * skips the tour if it appears. A harness peer then sends "hi there", and a sync stores it locally
 * before any test looks for it. Tests drive the UI by visible text and pass the joined screen text
 * as each assertion's message, so a failure shows what was on screen.
 */
package com.renvotro.midnightmessenger.signal

import android.provider.Settings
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
import com.renvotro.midnightmessenger.notifications.ReminderMessageRef
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A private chat's helpers: writing help in the composer, and a reminder on one of its messages. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ChatToolsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().joinToString(" | ")

    /** A signed-in user to whom a peer said "hi there". */
    private fun withPeer(): Peer {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        return Peer().also { it.say(me, "hi there"); runBlocking { SignalMessaging.sync(ctx) } }
    }

    @Test
    fun writingHelpDropsTheLastResultWhenTheNextFails() {
        val peer = withPeer()
        NewMessageOpen.open(peer.id)
        assertTrue(text(), app.waitForText("hi there"))
        // The composer field is found by its "Message" placeholder together with a text-input
        // action.
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput("send me the report")
        app.settle(1)
        // The composer's writing-help chip; with no model set up it offers to try it.
        assertTrue(text(), app.tap("Try AI"))
        // Formal runs on the phone's rules; My style needs the model, which isn't downloaded.
        assertTrue(text(), app.tap("Formal"))
        // Formal produced a result, so its Use button is showing.
        assertTrue(text(), "Use" in app.screenText())
        assertTrue(text(), app.tap("My style"))
        assertTrue(text(), "Download the model first to write together." in app.screenText())
        // My style failed for lack of the model, and the earlier Formal result was dropped with
        // it, so Use is no longer shown.
        assertFalse(text(), "Use" in app.screenText())
    }

    @Test
    fun reminderOpenGoesToItsChat() {
        val peer = withPeer()
        val said = SignalMessaging.account!!.conversation(peer.id).first { it.text == "hi there" }
        // The reminder points at the peer's message by its timestamp and chat and is due in one
        // hour (3,600,000 ms).
        assertTrue(remindAbout(ctx, peer.id, false, ReminderMessageRef(said.at, false, peer.id), System.currentTimeMillis() + 3_600_000L))
        assertTrue(app.tap("You"))
        assertTrue(text(), app.tap("Notifications"))
        assertTrue(text(), app.tap("Reminders"))
        assertTrue(text(), app.tap("Open"))
        assertFalse(text(), "This reminder is gone" in app.screenText())
        assertTrue(text(), app.waitForText("hi there"))
    }

    @Test
    fun remindersListReadsItsDueTimeInTheClockThePhoneUses() {
        val peer = withPeer()
        // Forces the 24-hour setting so the due time must read as 18:05.
        Settings.System.putString(ctx.contentResolver, Settings.System.TIME_12_24, "24")
        // Tomorrow at 18:05 in the device's time zone, as epoch milliseconds. This reminder is set
        // with a null message reference.
        val at = LocalDate.now().plusDays(1).atTime(18, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue(remindAbout(ctx, peer.id, false, null, at))
        assertTrue(app.tap("You"))
        assertTrue(text(), app.tap("Notifications"))
        assertTrue(text(), app.tap("Reminders"))
        // Without exact alarms the row says "around".
        assertTrue(text(), "Due tomorrow around 18:05" in app.screenText())
    }
}
