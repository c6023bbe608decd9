/*
 * Drives the running MainActivity under a Compose rule to check what the shell itself handles:
 * links and shortcuts, lifecycle relocking, the secure flag, picture-in-picture, the SMS role
 * request, the first-launch fallback and opens from notifications or reminders. Each test first
 * runs NewUser.start. It then acts in one of three ways: handing an intent to deliver, moving the
 * activity scenario through lifecycle states, or calling activity methods on the UI thread. It
 * finishes by reading the visible text. Session, PiP and reminder-focus state live outside the
 * activity, so tests that change them either switch them back or clean up in finally.
 */
package com.renvotro.midnightmessenger

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvotro.midnightmessenger.calling.CallPip
import com.renvotro.midnightmessenger.data.LockedChatsSession
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.ui.LaunchGate
import com.renvotro.midnightmessenger.ui.LaunchIntro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import androidx.lifecycle.lifecycleScope
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.ConversationImport
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.model.ChannelSecurity
import com.renvotro.midnightmessenger.notifications.AndroidReminders
import com.renvotro.midnightmessenger.notifications.ReminderMessageRef
import com.renvotro.midnightmessenger.notifications.SmsNotificationPolicy
import com.renvotro.midnightmessenger.signal.ReminderFocus
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** MainActivity's own jobs, through the running app: intents, lifecycle, lock, PiP, first launch. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ShellTest {
    /**
     * A fresh MainActivity is launched for each test, and both app.activity and
     * app.activityRule.scenario refer to that launch.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Joins all visible text with " | " so that a failed assertion prints the whole screen as its
     * message.
     */
    private fun text() = app.screenText().joinToString(" | ")

    /** Hands an intent to the running activity as the system re-delivers one to a singleTask activity
     *  (addressed to MainActivity, as the app's own pending intents and the manifest's filters are). */
    private fun deliver(intent: Intent) {
        // The component is set before delivery, so the intent carries the explicit MainActivity
        // target while its action, data and extras stay as the caller built them.
        intent.setClass(app.activity, MainActivity::class.java)
        app.runOnUiThread {
            // The launch intent is kept so it can be put back afterwards, whatever intent the
            // activity installs while it handles the new one.
            val launch = app.activity.intent
            // onNewIntent is protected on Activity, so it is reached by reflection with access
            // forced on. Method.invoke dispatches virtually, so MainActivity's override is what
            // runs.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(app.activity, intent)
            // The test host finds the activity to close by the intent it was launched with.
            app.activity.intent = launch
        }
        // The screen is settled after delivery so the assertions that follow read what the intent
        // produced.
        app.settle()
    }

    @Test
    fun launchIntroIsSeenAndReplayShowsTheOverlayThenTheSection() {
        NewUser.start(app)
        // After a new user's start the intro counts as seen. Replay shows it anyway, and once it
        // finishes the app must land on the "you" section, whose screen holds the settings search.
        assertTrue(LaunchIntro.seen(app.activity))
        app.runOnUiThread { LaunchGate.replay("you") }
        // The overlay plays before the section appears, so the screen is settled again before the
        // section is looked for.
        app.settle(8)
        assertTrue(text(), "Search settings" in app.screenText())
    }

    @Test
    fun sectionShortcutOpensOnlyAllowedSections() {
        NewUser.start(app)
        // "settings" is not an allowed section, so the app stays on the chat list, recognised by
        // its "Search chats" field.
        deliver(Intent("com.renvotro.midnightmessenger.OPEN_SECTION").putExtra("section", "settings"))
        assertTrue(text(), "Search chats" in app.screenText())
        // "you" is allowed, and it opens the section whose search reads "Search settings".
        deliver(Intent("com.renvotro.midnightmessenger.OPEN_SECTION").putExtra("section", "you"))
        assertTrue(text(), "Search settings" in app.screenText())
    }

    @Test
    fun smsLinkOpensTheComposerAndABadOneShowsANotice() {
        NewUser.start(app)
        // A handoff with a subject can't become a plain text: one notice, no composer.
        deliver(Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15551234567")).putExtra("subject", "x"))
        assertTrue(text(), "Couldn't open the text. Try again." in app.screenText())
        // No composer opened, because its phone-number field is absent.
        assertFalse(text(), "Phone number" in app.screenText())
        // The notice is left to time out before the next delivery, so the next check can't be
        // confused by it.
        app.settle(5)
        // A body in the query is accepted, so the new-chat composer opens with the number from the
        // link shown.
        deliver(Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15551234567?body=hello")))
        assertTrue(text(), "New chat" in app.screenText() && "+15551234567" in app.screenText())
    }

    @Test
    fun webLinkNotOursShowsNotice() {
        NewUser.start(app)
        // No screen opens for this host; the link is refused with a notice instead.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://unknown.example/u/alice")))
        assertTrue(text(), "That link isn't one CarrierMSG can open." in app.screenText())
        // the notice times out, as it does for the user
        app.settle(5)
    }

    @Test
    fun screenOffRelocksChatsAndProtectionOffClearsSecureFlag() {
        NewUser.start(app)
        // With protection off for a new user, FLAG_SECURE must be clear, so screenshots and the
        // recents thumbnail are allowed.
        val flags = app.activity.window.attributes.flags
        assertEquals(0, flags and WindowManager.LayoutParams.FLAG_SECURE)
        // The session is unlocked by hand so that the screen-off broadcast has something to
        // relock.
        LockedChatsSession.unlock()
        // Sent as an ordinary broadcast. Receivers the activity registered get it only when the
        // main looper runs, which is why the next line idles it.
        app.activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(LockedChatsSession.unlocked.value)
    }

    @Test
    fun leavingRelocksAndResumingSchedulesExpiry() {
        NewUser.start(app)
        LockedChatsSession.unlock()
        // Moving to CREATED takes the activity through onPause and onStop, and leaving must relock
        // the chats.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(LockedChatsSession.unlocked.value)
        // Returning to RESUMED must enqueue the unique cleanup work under the name queried below.
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // get() blocks on the future. A non-empty list shows that resuming enqueued the work at
        // least once.
        val work = WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork("local-message-cleanup-v1").get()
        assertTrue(work.isNotEmpty())
    }

    @Test
    fun pictureInPictureShowsOnlyTheCallWindow() {
        NewUser.start(app)
        // Called directly on the UI thread, as the system does when entering picture-in-picture,
        // with a copy of the current configuration passed along.
        app.runOnUiThread { app.activity.onPictureInPictureModeChanged(true, Configuration(app.activity.resources.configuration)) }
        app.settle()
        // CallPip.inPip follows the mode, and the chat list must be gone so only the call window
        // draws.
        assertTrue(CallPip.inPip.value)
        assertFalse(text(), "Search chats" in app.screenText())
        // PiP is left again so CallPip's state is switched back before later tests run.
        app.runOnUiThread { app.activity.onPictureInPictureModeChanged(false, Configuration(app.activity.resources.configuration)) }
    }

    @Test
    fun smsRoleRequestAsksTheSystemForTheRole() {
        NewUser.start(app)
        val roles = app.activity.getSystemService(RoleManager::class.java)
        // The role is made available but not held, so the activity has to ask for it.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS)
        app.runOnUiThread { app.activity.requestSmsRole() }
        // Robolectric records activities started for a result. The next one must carry
        // RoleManager's request-role action.
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, started.intent.action)
    }

    @Test
    fun privateFirstLaunchFallsBackToMessages() {
        NewUser.start(app)
        // The first-launch record in noBackupFilesDir holds the chosen path as plain text. Writing
        // PRIVATE and then recreating the activity makes it start down that path.
        val record = File(app.activity.noBackupFilesDir, "first-account-launch-v1")
        record.writeText("PRIVATE")
        app.activityRule.scenario.recreate()
        app.settle()
        // The private-account pilot isn't installed here, so the screen offers the way back.
        assertTrue(text(), "Welcome!" in app.screenText() && "Not available right now" in app.screenText())
        // tap returns whether a clickable match was found. Choosing the way back must rewrite the
        // record to MESSAGES and show the chat list.
        assertTrue(app.tap("Back to messages"))
        assertEquals("MESSAGES", record.readText())
        assertTrue(text(), "Search chats" in app.screenText())
    }

    @Test
    fun notificationOpensFindTheirChatOrSayWhy() {
        NewUser.start(app)
        // Without SMS access an SMS notification's thread can't be read.
        deliver(Intent(SmsNotificationPolicy.OPEN_ACTION, Uri.parse(SmsNotificationPolicy.uri(5))))
        // "Bookmark kept" is the notice shown when the thread can't be opened.
        assertTrue(text(), "Bookmark kept" in app.screenText())
        app.settle(5)
        // An id with no stored reminder must produce the notice that the reminder is gone.
        deliver(Intent("com.renvotro.midnightmessenger.OPEN_REMINDER").putExtra("reminderId", "no-such-reminder"))
        assertTrue(text(), "This reminder is gone" in app.screenText())
        app.settle(5)
    }

    @Test
    fun smsNotificationOpensTheTextChatWhenTheAppIsTheTextingApp() {
        NewUser.start(app)
        // Holding the SMS role together with READ_SMS is the case in which the thread can be
        // looked up.
        shadowOf(app.activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app.activity.application).grantPermissions(android.Manifest.permission.READ_SMS)
        // The repository is built over the app's own encrypted database, so the conversation
        // imported here is the one the activity will search.
        val repository = UnifiedConversationRepository(EncryptedInboxDatabase.get(app.activity).inboxDao(), AndroidInboxCipher())
        runBlocking {
            // carrierThreadId 5 matches the uri(5) that the notification intent below carries,
            // which ties the notification to this chat.
            repository.import(listOf(ConversationImport("carrier:5", "Ada Lovelace", "+15550001111", "See you", 1_000L, 0,
                ChannelSecurity.CARRIER_SMS, carrierThreadId = 5)))
        }
        deliver(Intent(SmsNotificationPolicy.OPEN_ACTION, Uri.parse(SmsNotificationPolicy.uri(5))))
        // The thread is looked up off the main thread, on the real clock.
        repeat(50) { if ("Search chats" in app.screenText()) { Thread.sleep(100); app.settle(1) } }
        // The loop above waits at most 50 times 100 ms, about five seconds. By then the chat must
        // be open and the list gone.
        assertTrue(text(), "Ada Lovelace" in app.screenText() && "Search chats" !in app.screenText())
    }

    @Test
    fun mmsProbeReportsFailureWithoutACarrierNetwork() {
        NewUser.start(app)
        var result: String? = null
        // The probe is launched in the activity's lifecycleScope on the UI thread, and its
        // callback stores the text it reports.
        app.runOnUiThread { app.activity.lifecycleScope.launch { app.activity.probeMms(null) { result = it } } }
        // waitUntil polls for up to 10 000 ms, settling the screen on each check, until the
        // callback has set a result.
        app.waitUntil(10_000) { app.settle(1); result != null }
        // The Robolectric device has no carrier network, so the probe must report the failure
        // text.
        assertEquals("MMS check failed. Try again.", result)
    }

    @Test
    fun openingAMessageReminderFocusesItsMessage() {
        NewUser.start(app)
        val peer = "0123456789abcdef0123456789abcdef"
        val message = ReminderMessageRef(at = 1_000L, outgoing = false, author = peer)
        // The reminder is due 3 600 000 ms (one hour) ahead, so it is still pending when opened.
        // add can return null, hence the !!.
        val reminder = AndroidReminders.add(app.activity, peer, false, message, System.currentTimeMillis() + 3_600_000L)!!
        try {
            deliver(Intent("com.renvotro.midnightmessenger.OPEN_REMINDER").putExtra("reminderId", reminder.id))
            // The chat opens and waits for its messages to land on this one.
            assertEquals(peer to message, ReminderFocus.target.value)
            assertFalse(text(), "Search chats" in app.screenText())
        } finally {
            // Runs even when an assertion fails. The reminder is deleted and the pending focus
            // consumed so that later tests don't inherit either one.
            AndroidReminders.delete(app.activity, reminder.id)
            ReminderFocus.consume()
        }
    }
}
