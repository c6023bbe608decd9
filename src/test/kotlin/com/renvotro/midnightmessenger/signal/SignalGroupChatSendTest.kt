package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SigbHarness.Peer
import com.renvotro.midnightmessenger.signal.SigbHarness.ctx
import com.renvotro.midnightmessenger.signal.SigbHarness.eventually
import com.renvotro.midnightmessenger.signal.SigbHarness.signUp
import com.renvotro.midnightmessenger.signal.SigbHarness.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A group chat: what is typed in its composer reaches the other members. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SignalGroupChatSendTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun groupMessageReachesTheMembers() {
        NewUser.start(app)
        runBlocking { signUp(delaySends = true) }
        val peer = Peer()
        val groupId = runBlocking { SignalMessaging.createGroup(ctx, "Night shift", listOf(peer.username)).getOrThrow() }
        NewMessageOpen.open("group:$groupId")
        assertTrue(app.screenText().toString(), app.waitForText("Night shift"))
        app.tap("Skip tour")
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput("who's on tonight?")
        app.settle(1)
        app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
        assertTrue(eventually { peer.account.sync(); peer.account.groupConversation(groupId).any { it.text == "who's on tonight?" } })
    }
}
