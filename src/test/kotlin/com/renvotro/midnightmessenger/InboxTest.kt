package com.renvotro.midnightmessenger

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.requestFocus
import com.renvotro.midnightmessenger.notifications.AndroidQuietHours
import com.renvotro.midnightmessenger.notifications.QuietDigest
import com.renvotro.midnightmessenger.notifications.QuietHoursSettings
import com.renvotro.midnightmessenger.privacy.HideIp
import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.privacy.PrivateAccountPilotLauncher
import com.renvotro.midnightmessenger.privacy.PrivatePilotStandIn
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.AndroidChatOptions
import com.renvotro.midnightmessenger.data.ChatOptions
import com.renvotro.midnightmessenger.data.LocalMessageTimer
import com.renvotro.midnightmessenger.signal.SignalHarness
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.SignalState
import com.renvotro.midnightmessenger.data.AndroidLockedChats
import com.renvotro.midnightmessenger.data.ConversationImport
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.media.MicrophoneStandIn
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.model.ChannelSecurity
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Messages section's jobs with chats in the inbox: search, unread, archive with undo, pin, locked folder, new chat. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class InboxTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().joinToString(" | ")

    /** A new user's inbox holding two text chats, one of them unread. */
    private fun inboxWithChats() {
        NewUser.start(app)
        val repository = UnifiedConversationRepository(EncryptedInboxDatabase.get(app.activity).inboxDao(), AndroidInboxCipher())
        runBlocking {
            repository.import(listOf(
                ConversationImport("carrier:1", "Ada Lovelace", "+15550001111", "See you at noon", 2_000L, 2, ChannelSecurity.CARRIER_SMS),
                ConversationImport("carrier:2", "Bob Builder", "+15550002222", "Finished", 1_000L, 0, ChannelSecurity.CARRIER_SMS),
            ))
        }
        shows("Bob Builder")
    }

    /** Whether [label] shows within a few seconds: the inbox and history read the database off
     *  the main thread, on the real clock. */
    private fun shows(label: String): Boolean {
        repeat(50) {
            if (label in app.screenText()) return true
            Thread.sleep(100)
            app.settle(1)
        }
        return false
    }

    @Test
    fun inboxShowsChatsFiltersUnreadAndSearches() {
        inboxWithChats()
        assertTrue(text(), "Ada Lovelace" in app.screenText() && "Bob Builder" in app.screenText())
        assertTrue(app.tap("Unread · 1"))
        assertFalse(text(), "Bob Builder" in app.screenText())
        assertTrue(app.tap("All · 2"))
        app.onAllNodes(hasSetTextAction())[0].performTextInput("bob")
        // the inbox debounces typing on the real clock
        app.waitUntil(5_000) { app.settle(1); "Ada Lovelace" !in app.screenText() }
        assertTrue(text(), "Bob Builder" in app.screenText())
        assertFalse(text(), "Ada Lovelace" in app.screenText())
    }

    @Test
    fun archiveSelectedChatsAndUndo() {
        inboxWithChats()
        assertTrue(app.tap("Select"))
        assertTrue(app.tap("Select shown"))
        assertTrue(app.tap("Archive selected"))
        assertTrue(text(), "2 of 2 conversations included" in app.screenText())
        assertTrue(text(), app.tap("Archive (2)"))
        assertTrue(text(), "Archived 2 conversations" in app.screenText())
        assertFalse(text(), "Ada Lovelace" in app.screenText())
        assertTrue(app.tap("Undo"))
        // the undo is written off the main thread
        assertTrue(text(), app.waitForText("Undid 2 changes") && app.waitForText("Ada Lovelace"))
        app.settle(5)
    }

    @Test
    fun pinFromTheChatActions() {
        inboxWithChats()
        app.onAllNodes(hasText("Bob Builder"))[0].performTouchInput { longClick() }
        app.settle()
        assertTrue(text(), app.tap("Pin to top"))
        // the pin is saved off the main thread ("Saving…")
        runCatching { app.waitUntil(10_000) { app.settle(1); app.screenText().let { it.indexOf("Bob Builder") in 0 until it.indexOf("Ada Lovelace") } } }
        val rows = app.screenText()
        assertTrue(rows.toString(), rows.indexOf("Bob Builder") in 0 until rows.indexOf("Ada Lovelace"))
        // The chat options store outlives the test's files: unpin for the next test.
        app.onAllNodes(hasText("Bob Builder"))[0].performTouchInput { longClick() }
        app.settle()
        app.tap("Unpin conversation")
    }

    @Test
    fun aTextChatSaysHowLongItsMessagesStayOnThisPhone() {
        inboxWithChats()
        app.onAllNodes(hasText("Bob Builder"))[0].performTouchInput { longClick() }
        app.settle()
        try {
            assertTrue(text(), app.tap("Disappearing messages: Off"))
            assertTrue(text(), app.tap("7 days"))
            assertTrue(text(), app.tap("Apply"))
            // the timer is saved off the main thread before Done shows
            assertTrue(text(), app.waitForText("Done") && app.tap("Done"))
            assertTrue(text(), app.tap("Bob Builder"))
            assertTrue(text(), shows("On this phone · 7 days"))
        } finally {
            // The chat options store outlives the test's files: the timer goes back off.
            val options = AndroidChatOptions.get(app.activity)
            runBlocking { options.setLocalRetention("carrier:2", LocalMessageTimer.OFF, 0L, options.state.value.entries["carrier:2"] ?: ChatOptions()).await() }
        }
    }

    @Test
    fun privateChatsThatCantBeOpenedSayWhyAndTryAgain() {
        NewUser.start(app)
        runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        // The account's store is out of reach when private chats open again.
        val store = java.io.File(SignalMessaging.dir(app.activity), "signal.store")
        val away = java.io.File(store.path + ".away")
        runBlocking { SignalMessaging.setEnabled(app.activity, false) }
        assertTrue(store.renameTo(away))
        runBlocking { SignalMessaging.setEnabled(app.activity, true) }
        assertTrue(text(), shows("Your chats can't be opened on this phone right now."))
        assertTrue(away.renameTo(store))
        assertTrue(text(), app.tap("Retry"))
        assertTrue(text(), SignalHarness.eventually { app.settle(1); SignalMessaging.state.value is SignalState.Ready && "Your chats can't be opened on this phone right now." !in app.screenText() })
    }

    @Test
    fun lockedChatsHideFromTheInboxAndNeedAScreenLock() {
        inboxWithChats()
        val locked = AndroidLockedChats.get(app.activity.applicationContext)
        runBlocking { locked.setLocked("carrier:1", true).await() }
        try {
            app.settle()
            assertFalse(text(), "Ada Lovelace" in app.screenText())
            // This phone has no screen lock, so the folder stays shut.
            assertTrue(text(), app.tap("Locked chats"))
            assertTrue(text(), "Locked chats need a screen lock" in app.screenText())
            assertFalse(text(), "Ada Lovelace" in app.screenText())
            app.settle(5)
        } finally {
            // The repository outlives the test's files: leave no lock behind for the next test.
            runBlocking { locked.setLocked("carrier:1", false).await() }
        }
    }

    @Test
    fun newTextChatKeepsTheNumberAndAsksForTextingSetup() {
        NewUser.start(app)
        app.onNodeWithContentDescription("New chat").performClick()
        app.settle()
        assertTrue(app.tap("New chat"))
        app.onAllNodes(hasSetTextAction())[1].performTextInput("+15550003333")
        app.settle()
        // Without SMS access the dialog keeps the number and offers the setup instead.
        assertTrue(app.tap("Message"))
        assertTrue(text(), "Set up text messages" in app.screenText() && "+15550003333" in app.screenText())
    }

    @Test
    fun savedMessagesLibraryOpensFromTheInbox() {
        NewUser.start(app)
        app.onNodeWithContentDescription("Saved messages").performClick()
        app.settle()
        assertTrue(text(), "Nothing saved yet. Open a message and save it to keep it here." in app.screenText())
    }

    @Test
    fun chatHistoryShowsTheConversationsMessages() {
        inboxWithChats()
        val repository = UnifiedConversationRepository(EncryptedInboxDatabase.get(app.activity).inboxDao(), AndroidInboxCipher())
        runBlocking { repository.saveOutgoing("carrier:1", "+15550001111", "Bring the blueprints") }
        app.settle()
        assertTrue(text(), app.tap("Ada Lovelace"))
        assertTrue(text(), shows("Bring the blueprints") && "SMS · Not end-to-end encrypted" in app.screenText())
    }

    @Test
    fun voiceNoteOpensFromATextChat() {
        inboxWithChats()
        shadowOf(app.activity.getSystemService(android.app.role.RoleManager::class.java)).addHeldRole(android.app.role.RoleManager.ROLE_SMS)
        shadowOf(app.activity.application).grantPermissions(android.Manifest.permission.READ_SMS)
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        app.settle()
        assertTrue(text(), app.tap("Ada Lovelace"))
        app.onNodeWithContentDescription(app.activity.getString(R.string.main_composer_call)).performClick()
        app.settle()
        assertTrue(text(), "Voice message" in app.screenText() &&
            "Voice messages by SMS are sent as MMS and are not end-to-end encrypted." in app.screenText())
    }

    @Test
    fun quietHoursChipPausesQuietHoursForAnHour() {
        val minute = java.time.LocalTime.now().let { it.hour * 60 + it.minute }
        AndroidQuietHours.setSettings(app.activity, QuietHoursSettings(enabled = true,
            startMinute = Math.floorMod(minute - 30, 1440), endMinute = Math.floorMod(minute + 30, 1440)))
        try {
            NewUser.start(app)
            assertTrue(text(), app.tap("Quiet"))
            assertTrue(text(), "Pause quiet hours?" in app.screenText())
            assertTrue(app.tap("Pause"))
            assertTrue(AndroidQuietHours.load(app.activity).settings.pausedUntil > System.currentTimeMillis())
            assertFalse(text(), "Quiet" in app.screenText())
        } finally {
            // The quiet-hours store outlives the test's files.
            AndroidQuietHours.setSettings(app.activity, QuietHoursSettings())
        }
    }

    @Test
    fun quietDigestShowsWhatWaitedUntilDone() {
        AndroidQuietHours.update(app.activity) { it.copy(settings = QuietHoursSettings(), digest = QuietDigest(setOf("carrier:9"), calls = 1)) }
        try {
            NewUser.start(app)
            assertTrue(text(), "While you were away: 1 chat, 0 community messages, 1 call" in app.screenText())
            assertTrue(app.tap("Done"))
            // Cleared, so the next quiet night counts afresh.
            assertTrue(AndroidQuietHours.load(app.activity).digest.isEmpty)
            assertFalse(text(), app.screenText().any { it.startsWith("While you were away") })
        } finally {
            AndroidQuietHours.clearDigest(app.activity)
        }
    }

    @Test
    fun hiddenLockedChatsRowIsReachedFromSearch() {
        inboxWithChats()
        val locked = AndroidLockedChats.get(app.activity.applicationContext)
        runBlocking { locked.setLocked("carrier:1", true).await(); locked.setHideRow(true).await() }
        try {
            app.settle()
            assertFalse(text(), "Locked chats" in app.screenText())
            app.onAllNodes(hasSetTextAction())[0].requestFocus()
            app.settle()
            assertTrue(text(), app.tap("Locked chats"))
            assertTrue(text(), "Locked chats need a screen lock" in app.screenText())
            app.settle(5)
        } finally {
            runBlocking { locked.setHideRow(false).await(); locked.setLocked("carrier:1", false).await() }
        }
    }

    @Test
    fun privateAccountCardOpensThePilotWhereAsked() {
        NewUser.start(app)
        PrivatePilotStandIn(app)
        assertTrue(text(), app.tap("See requests"))
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(PrivateAccountPilotLauncher.ENTRY_ALIAS, started.component!!.className)
        assertEquals("requests", started.getStringExtra("section"))
    }

    @Test
    fun textFieldsAskTheKeyboardNotToLearn() {
        NewUser.start(app)
        app.onAllNodes(hasSetTextAction())[0].requestFocus()
        app.settle()
        val editor = android.view.inputmethod.EditorInfo()
        app.runOnUiThread { app.activity.window.decorView.findFocus().onCreateInputConnection(editor) }
        assertTrue(editor.imeOptions and 0x01000000 != 0)
    }

    @Test
    fun closingTheKeyboardLeavesTheSearchField() {
        NewUser.start(app)
        val search = app.onAllNodes(hasSetTextAction())[0]
        search.requestFocus()
        app.settle()
        val composeView = app.activity.window.decorView.findFocus()
        // The phone's keyboard opening and closing, as the window's insets tell the app.
        fun keyboard(shown: Boolean) {
            app.runOnUiThread {
                androidx.core.view.ViewCompat.dispatchApplyWindowInsets(composeView, androidx.core.view.WindowInsetsCompat.Builder()
                    .setInsets(androidx.core.view.WindowInsetsCompat.Type.ime(), androidx.core.graphics.Insets.of(0, 0, 0, if (shown) 600 else 0))
                    .setVisible(androidx.core.view.WindowInsetsCompat.Type.ime(), shown).build())
            }
            app.settle()
        }
        keyboard(true)
        search.assertIsFocused()
        keyboard(false)
        search.assertIsNotFocused()
    }

    @Test
    fun pullingDownOpensTheSearchAgainAfterItWasClosed() {
        NewUser.start(app)
        val search = app.onAllNodes(hasSetTextAction())[0]
        search.requestFocus()
        app.settle()
        assertTrue(text(), app.tap("Cancel"))
        search.assertIsNotFocused()
        app.onAllNodes(hasScrollToIndexAction())[0].performTouchInput { swipeDown(top, bottom, 200) }
        app.settle()
        search.assertIsFocused()
    }

    @Test
    fun updatesStripOffersWhatsNewWithoutAnAccount() {
        NewUser.start(app)
        assertTrue(text(), "Updates" in app.screenText())
        app.onNode(hasContentDescription("what's new", substring = true, ignoreCase = true)).performClick()
        app.settle()
        val launcher = com.renvotro.midnightmessenger.ui.WhatsNewLauncher
        try {
            assertTrue(text(), "Pick your text size" in app.screenText())
        } finally {
            launcher.request.value?.let { launcher.closed(it) }
        }
    }

    @Test
    fun updatesStripOpensTheWelcomeTour() {
        NewUser.start(app)
        app.onNode(hasContentDescription("tour:", substring = true, ignoreCase = true)).performClick()
        app.settle()
        val launcher = com.renvotro.midnightmessenger.ui.WelcomeTourLauncher
        try {
            assertTrue(text(), "Welcome to Midnight Messenger" in app.screenText())
        } finally {
            launcher.request.value?.let { launcher.closed(it) }
        }
    }

    @Test
    fun torThatDoesNotComeUpIsExplainedInTheInbox() {
        NewUser.start(app)
        try {
            // As You › Privacy › Through Tor sets it; the Tor stand-in never reports connected.
            HideIp.setMode(app.activity, HideIpMode.TOR)
            app.settle()
            assertTrue(text(), "Tor isn't connecting. Check Hide my IP." in app.screenText())
            assertTrue(app.tap("What can I do?"))
            assertTrue(text(), "Hide my IP couldn't connect. Messages are waiting until it can." in app.screenText())
        } finally {
            HideIp.setMode(app.activity, HideIpMode.OFF)
        }
    }

    @Test
    @Config(shadows = [MicrophoneStandIn::class])
    fun voiceNotePlayerSkipsTenSeconds() {
        inboxWithChats()
        shadowOf(app.activity.getSystemService(android.app.role.RoleManager::class.java)).addHeldRole(android.app.role.RoleManager.ROLE_SMS)
        shadowOf(app.activity.application).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.RECORD_AUDIO)
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        app.settle()
        assertTrue(text(), app.tap("Ada Lovelace"))
        app.onNodeWithContentDescription(app.activity.getString(R.string.main_composer_call)).performClick()
        app.settle()
        // Two seconds of recording.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(text(), app.tap("Stop recording"))
        app.waitUntil(5_000) { app.settle(1); app.onAllNodes(hasContentDescription("Back 10 seconds")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(app.onAllNodes(hasContentDescription("Forward 10 seconds")).fetchSemanticsNodes().isNotEmpty())
    }
}
