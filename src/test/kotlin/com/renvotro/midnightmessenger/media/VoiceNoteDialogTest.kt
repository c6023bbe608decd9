/*
 * Drives the real MainActivity through a Compose test rule, with MicrophoneStandIn shadowing
 * MediaRecorder so a started recording leaves bytes in its output file. The test grants the SMS
 * role and the read-texts and microphone permissions. It then puts a carrier thread straight into
 * the app's encrypted inbox and opens that chat. In this test, the control described as "Call"
 * opens the voice dialog, which records as soon as it appears. The take is stopped after two
 * seconds of looper time and added, and the test polls until the dialog is gone.
 */
package com.renvotro.midnightmessenger.media

import android.Manifest
import android.app.role.RoleManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.ConversationImport
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.model.ChannelSecurity
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A voice message from a text chat's composer: the dialog states the rule's limit and closes once the take is added. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = [MicrophoneStandIn::class])
class VoiceNoteDialogTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Joins everything on screen with " | " and serves as the assertion message, so a failure
     * shows what the screen held.
     */
    private fun text() = app.screenText().joinToString(" | ")

    @Test
    fun addVoiceMessageClosesTheDialog() {
        NewUser.start(app)
        // The app is the texting app, may read texts and use the microphone.
        shadowOf(app.activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECORD_AUDIO)
        // The activity is stepped to STARTED and then back to RESUMED after the role and
        // permissions are in place, so it goes through a resume with them granted.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The repository uses the same encrypted database instance the app reads, so the imported
        // thread appears in the app's inbox.
        val repository = UnifiedConversationRepository(EncryptedInboxDatabase.get(app.activity).inboxDao(), AndroidInboxCipher())
        runBlocking {
            // The 0 in this import is the unread count; carrierThreadId 5 matches the "carrier:5"
            // id.
            repository.import(listOf(ConversationImport("carrier:5", "Ada Lovelace", "+15550001111", "See you", 1_000L, 0,
                ChannelSecurity.CARRIER_SMS, carrierThreadId = 5)))
        }
        assertTrue(text(), app.waitForText("Ada Lovelace", 5))
        assertTrue(app.tap("Ada Lovelace"))
        app.onNodeWithContentDescription("Call").performClick()
        app.settle()
        // With the microphone allowed, the dialog starts recording as it opens.
        assertTrue(text(), "Recording stops at 2 minutes" in app.screenText())
        // Advances the main looper by two seconds of simulated time so the take has a length
        // before it is stopped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(text(), app.tap("Stop recording"))
        assertTrue(text(), app.waitForText("Add voice message", 10))
        assertTrue(app.tap("Add voice message"))
        // Saving runs off the main thread; once added, the dialog closes.
        repeat(20) { if ("Voice message" in app.screenText()) { Thread.sleep(250); app.settle(1) } }
        // The loop above runs at most 20 rounds of 250 ms plus a settle, about five seconds, while
        // the exact text "Voice message" is still on screen; it must be gone afterwards.
        assertFalse(text(), "Voice message" in app.screenText())
    }
}
