package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRule
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.uniqueName
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.GroupInviteLink
import com.renvotro.midnightmessenger.signalpilot.TestRelay
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.UUID

/** From the app's start to the account setup's username step, with [name] typed there. */
internal fun AppRule.toUsernameStep(name: String) {
    NewUser.start(this)
    assertTrue(screenText().toString(), tap("Private chats are off"))
    assertTrue(screenText().toString(), tapLast("Turn on"))
    assertTrue(screenText().toString(), waitForText("Create account") && tapLast("Create account"))
    assertTrue(screenText().toString(), tapLast("Create account"))
    onNode(hasSetTextAction() and hasText("Username")).performTextInput(name)
    // The name is checked with the relay a moment after typing stops.
    settle(2)
}

/** The account made there, the optional steps skipped up to the communities step. */
internal fun AppRule.toCommunitiesStep() {
    toUsernameStep(uniqueName("me"))
    assertTrue(screenText().toString(), tapLast("Create account"))
    assertTrue(screenText().toString(), waitForText("Skip", 30))
    repeat(6) { if ("Continue without picking" !in screenText()) tapLast("Skip") }
    assertTrue(screenText().toString(), "Explore communities" in screenText())
}

/** The account setup's communities step, reached from the app's start as a new user makes an account. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SetupCommunitiesStepTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun communitiesStepOpensALinkOrCreatesOnTheTab() {
        app.toCommunitiesStep()
        // A screen reader hears where the progress dots stand.
        assertTrue(app.onAllNodes(hasContentDescription("Step 6 of 9")).fetchSemanticsNodes().isNotEmpty())
        // A link to someone else's group, its invite parked on the relay under the link's id.
        val admin = TestRelay.signUp()
        val parts = GroupInviteLink.newParts()
        val invite = GroupInviteLink.Invite(UUID.randomUUID().toString(), "Night owls", 3, admin.id, false, System.currentTimeMillis(), null)
        admin.client.putGroupInvite(parts.id, GroupInviteLink.seal(parts, invite), null)
        assertTrue(app.screenText().toString(), app.tap("I have a link"))
        app.onNode(hasSetTextAction() and hasText("Paste a group link…")).performTextInput(parts.link)
        app.settle()
        assertTrue(app.tapLast("Open link"))
        assertTrue(app.screenText().toString(), app.waitForText("Night owls") && "Join group" in app.screenText())
        assertTrue(app.screenText().toString(), app.tap("Create a community"))
        // The setup gave way to the Community tab, its create form open.
        assertTrue(app.screenText().toString(), app.waitForText("Community name") && "Search communities" in app.screenText())
    }
}
