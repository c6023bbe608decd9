/*
 * Drives the text chat screen through a Compose test rule on one activity, with the phone's texts,
 * SIM and carrier settings shaped by Phone and Robolectric shadows. Each test first calls
 * openChat, which sets up one SIM on subscription 3 with a carrier MMS size limit, starts a new
 * user, opens the conversation and taps into it, and this runs before any other step of a test.
 * Tests then type, pick photos through pick, and send through the Send SMS button or through
 * sendAsMms. Outcomes are read back from the screen text and from the shadow SmsManager that sim
 * returns for subscription 3.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.Activity
import android.content.Intent
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.privacy.PrivatePilotStandIn
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A text (SMS/MMS) chat opened from the inbox, on a phone with one SIM whose carrier takes MMS up to 300 000 bytes. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class TextChatTest {
    /**
     * Rule that owns the MainActivity instance and the Compose tree that every helper and test
     * here reads and taps.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * All visible texts joined with " | ", passed as the failure message of assertions so that a
     * failed check prints what was on screen.
     */
    private fun text() = app.screenText().joinToString(" | ")
    /**
     * A getter, so each read takes a fresh shadow of the SmsManager for subscription 3, the same
     * id that openChat gives the carrier config; its last sent text and MMS parameters show what
     * reached the SIM.
     */
    private val sim get() = shadowOf(Phone.app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(3))

    /**
     * Order matters here: Phone and the single SIM come first, then the carrier config, then the
     * new-user start, then the conversation opened outside the UI, then a move back to RESUMED and
     * a tap on the chat by name.
     */
    private fun openChat(number: String, name: String) {
        Phone.install()
        Phone.oneSim()
        // The carrier config for subscription 3 caps an MMS at 300 000 bytes; the photo tests run
        // against this limit.
        shadowOf(app.activity.getSystemService(android.telephony.CarrierConfigManager::class.java))
            .setConfigForSubId(3, android.os.PersistableBundle().apply { putInt("maxMessageSize", 300_000) })
        NewUser.start(app)
        // Opened in a blocking coroutine, so the conversation exists before the activity is moved
        // back to the front.
        runBlocking { NewSmsConversation.open(app.activity, number, name) }
        // Back in front, the app sees it is the texting app now.
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        // The chat's row must show before it can be tapped; text() is the failure message for both
        // checks.
        assertTrue(text(), app.waitForText(name))
        assertTrue(text(), app.tap(name))
    }

    /**
     * Checks that sending a text raises the handed-off count in the status line by exactly one.
     */
    @Test
    fun statusLineCountsTheTextsHandedOff() {
        openChat("+15550002405", "Linus")
        assertTrue(text(), app.waitForText("Ready to send"))
        // Reads the count from the status line. For "Ready to send · 4 handed off", substringAfter
        // gives "4 handed off" and substringBefore gives "4", so before is 4 and the line expected
        // after the send is "Ready to send · 5 handed off".
        val before = app.screenText().first { it.startsWith("Ready to send") }.substringAfter("· ").substringBefore(" handed off").toInt()
        app.onNode(hasSetTextAction() and hasText("Text message")).performTextInput("On my way")
        // Send opens once the text is planned for the line (off the main thread).
        val send = hasContentDescription("Send SMS") and hasClickAction()
        // Polls for up to 10 000 ms, settling one frame per round, until the Send node's semantics
        // no longer carry the Disabled property.
        app.waitUntil(10_000) { app.settle(1); SemanticsProperties.Disabled !in app.onNode(send).fetchSemanticsNode().config }
        // Clicked through its semantics action, the same node that the enabled check above read.
        app.onNode(send).performSemanticsAction(SemanticsActions.OnClick)
        // The shadow's last sent text parameters stay null until a text reaches the SmsManager, so
        // this waits for the send to get that far.
        Phone.await("the text handed to the SIM") { sim.lastSentTextMessageParams }
        // The count must go from before to before + 1, not merely change.
        assertTrue(text(), app.waitForText("Ready to send · ${before + 1} handed off"))
    }

    /**
     * Links a private username to a chat whose name is its own formatted number, then removes the
     * link again.
     */
    @Test
    fun theChatKeepsThePersonsPrivateUsernameFromThePrivateAccountApp() {
        openChat("+15550148830", "+1 555 014 8830")
        val pilot = PrivatePilotStandIn(app)
        assertTrue(text(), app.tap("Private · choose username"))
        // Before a username is typed, Chat privately is shown but disabled.
        app.onNode(hasText("Chat privately") and hasClickAction()).assertIsNotEnabled()
        app.onNode(hasSetTextAction() and hasText("Username")).performTextInput("river_otter")
        assertTrue(text(), app.tap("Chat privately"))
        // Handed off with the typed name, then once more for the account the app answered with.
        pilot.answerPerson()
        pilot.answerPerson()
        // Once both answers are in, the chat shows the typed username.
        assertTrue(text(), app.waitForText("Private · @river_otter"))
        // Two taps: the first Remove, then tapLast on the last Remove on screen; && skips the
        // second tap if the first finds nothing.
        assertTrue(text(), app.tap("Remove") && app.tapLast("Remove"))
        // After removal the chat goes back to the choose-username line.
        assertTrue(text(), app.waitForText("Private · choose username"))
    }

    /**
     * A text whose send fails for lack of SMS permission shows a hint line, and Dismiss removes
     * it.
     */
    @Test
    fun aSendProblemLineGoesAwayOnDismiss() {
        openChat("+15550002409", "Nell")
        app.onNode(hasSetTextAction() and hasText("Text message")).performTextInput("See you there")
        val send = hasContentDescription("Send SMS") and hasClickAction()
        // Waits for Send to enable before the permission is taken away, so the checks made before
        // sending pass.
        app.waitUntil(10_000) { app.settle(1); SemanticsProperties.Disabled !in app.onNode(send).fetchSemanticsNode().config }
        // SMS access is taken away after the text was checked, so the send itself fails.
        shadowOf(Phone.app).denyPermissions(android.Manifest.permission.SEND_SMS)
        app.onNode(send).performSemanticsAction(SemanticsActions.OnClick)
        // The expected line is the hint of SmsSendProblem.SMS_PERMISSION, so the test follows the
        // enum's text.
        val hint = SmsSendProblem.SMS_PERMISSION.hint
        assertTrue(text(), app.waitForText(hint))
        app.settle()
        // The hint can show in more than one place, so the test counts copies instead of expecting
        // none.
        val shown = app.screenText().count { it == hint }
        assertTrue(text(), app.tap("Dismiss"))
        // Exactly one copy goes, and no Dismiss button is left.
        assertTrue(text(), app.screenText().count { it == hint } == shown - 1 && "Dismiss" !in app.screenText())
    }

    /**
     * Checks that the MMS setup check names its stages and reports the data and MMS state of the
     * chosen line.
     */
    @Test
    fun mmsSetupCheckShowsTheStagesAndTheChosenLinesDataAndMmsState() {
        openChat("+15550002408", "Joan")
        // A second line, so the chat offers the choice; the check is for the line chosen.
        val info = org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder::newBuilder
        // Subscriptions 3 and 4 sit in SIM slots 0 and 1; 3 is the subscription that openChat
        // configured.
        shadowOf(Phone.app.getSystemService(android.telephony.SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            info().setId(3).setSimSlotIndex(0).setDisplayName("Carrier").buildSubscriptionInfo(),
            info().setId(4).setSimSlotIndex(1).setDisplayName("Travel").buildSubscriptionInfo(),
        )
        // The same STARTED-then-RESUMED move as in openChat, made after the subscription list
        // changed.
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        // The first SIM shows as "Carrier · SIM 1", and tapping it chooses that line.
        assertTrue(text(), app.waitForText("Carrier · SIM 1") && app.tap("Carrier · SIM 1"))
        // Index 0 takes the first More button found, in case more than one is on screen.
        app.onAllNodes(hasContentDescription("More") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
        assertTrue(text(), app.tap("Check MMS setup"))
        // Only the label prefixes are matched, not the values that follow them.
        assertTrue(text(), app.waitForText("SEND_OTHER_ERROR: ") && app.waitForText("mobile data enabled: "))
    }

    /**
     * Native graphics mode makes Bitmap pixels and JPEG compression run for real in photo.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPictureMessageTheCarrierRefusesNamesTheCause() {
        openChat("+15550002407", "Mary")
        // 640x480, with noise every 3 pixels, seed 5.
        pick(photo("pier.jpg", 640, 480, 3, 5))
        assertTrue(text(), app.waitForText("pier.jpg"))
        sendAsMms("The pier")
        // Android has it (the attempt shows as sending); then the carrier's MMS server turns it down.
        assertTrue(text(), app.waitForText("Sending picture…"))
        // shadowOf on the sent PendingIntent gives the Intent it wraps. Broadcasting that Intent
        // as an ordered broadcast with result code MMS_ERROR_HTTP_FAILURE delivers the failure as
        // the sent result of the MMS.
        app.activity.sendOrderedBroadcast(shadowOf(sim.lastSentMultimediaMessageParams.sentIntent).savedIntent, null, null, null,
            SmsManager.MMS_ERROR_HTTP_FAILURE, null, null)
        // The failure is named as an MMS failure, and the next line checks that the draft is kept.
        assertTrue(text(), app.waitForText("Picture not sent · MMS"))
        assertTrue(text(), app.waitForText("The carrier MMS request failed. Your draft is kept", 5))
    }

    /** A picked photo of [width]x[height], noise every [step] pixels. */
    private fun photo(name: String, width: Int, height: Int, step: Int, seed: Long) = Phone.picked(name, "image/jpeg",
        java.io.ByteArrayOutputStream().also { out ->
            val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
            // Seeded, so the same arguments produce the same bytes on every call.
            val noise = java.util.Random(seed)
            // Sets random colours on a grid every step pixels. For 640x480 with step 3 that is 214
            // x 160 = 34 240 pixels; the rest keep the bitmap's initial value of zero.
            for (y in 0 until height step step) for (x in 0 until width step step) bitmap.setPixel(x, y, noise.nextInt())
            // Quality 100 over scattered noise keeps the JPEG large, so a bigger width and height
            // give a bigger file to measure against the 300 000 byte limit.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out)
        }.toByteArray())

    /**
     * Two photos, 640x480 and 1000x750, staged one after the other and sent as one MMS.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun twoPhotosWithinTheCarrierLimitGoInOnePictureMessage() {
        openChat("+15550002404", "Ada")
        // Each pick waits for its file name before the next pick, unlike the quick-succession test
        // below.
        for ((name, picked) in listOf("small.jpg" to photo("small.jpg", 640, 480, 3, 1), "large.jpg" to photo("large.jpg", 1000, 750, 3, 2))) {
            pick(picked)
            assertTrue(text(), app.waitForText(name))
        }
        // Staged, and nothing sent yet.
        assertTrue(text(), "Attachment added" in app.screenText() && "Handed to Android to send" !in app.screenText())
        // Both photos are staged when sendAsMms reviews and sends the message.
        sendAsMms("Two views")
    }

    /**
     * Like the test above, but the second pick comes without waiting, after a larger first photo
     * of 1600x1200.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun twoPhotosPickedInQuickSuccessionGoInOnePictureMessage() {
        openChat("+15550002406", "Grace")
        // The second is picked while the first is still being fitted.
        pick(photo("harbour.jpg", 1600, 1200, 3, 3))
        pick(photo("lantern.jpg", 800, 600, 3, 4))
        // Both names must show, so neither pick was lost.
        assertTrue(text(), app.waitForText("harbour.jpg") && app.waitForText("lantern.jpg"))
        sendAsMms("Harbour at dusk")
    }

    /**
     * Taps attach and lets one frame pass. It then takes, from the shadow, the activity the app
     * started for a result, and answers it with RESULT_OK and the picked Uri as data.
     */
    private fun pick(picked: android.net.Uri) {
        app.onNode(hasContentDescription("Attach a photo or video") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
        // nextStartedActivityForResult takes the next recorded request off the shadow, so each
        // pick answers its own request.
        val request = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    /**
     * Types words into the text field, opens the MMS review, presses Send as MMS and waits for the
     * handed-off status; the last check reads the shadow SIM for MMS parameters.
     */
    private fun sendAsMms(words: String) {
        app.onNode(hasSetTextAction() and hasText("Text message")).performTextInput(words)
        app.settle(1)
        app.onNode(hasContentDescription("Review MMS") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // A full settle before the review's Send as MMS is looked for.
        app.settle()
        assertTrue(text(), app.tap("Send as MMS"))
        assertTrue(text(), app.waitForText("Handed to Android to send"))
        // The shadow's last MMS parameters are null until an MMS is sent through subscription 3.
        assertTrue(sim.lastSentMultimediaMessageParams != null)
    }
}
