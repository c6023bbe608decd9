package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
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
import com.renvotro.midnightmessenger.signal.SigbHarness.tapLast
import com.renvotro.midnightmessenger.signal.SigbHarness.uniqueName
import com.renvotro.midnightmessenger.signal.SigbHarness.waitForText
import com.renvotro.midnightmessenger.ui.LaunchGate
import com.renvotro.midnightmessenger.ui.TourNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The account setup's communities step, reached from the app's start as a new user makes an account. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SetupCommunitiesStepTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun communitiesStepCreatesThroughTheCommunityTab() {
        NewUser.start(app)
        assertTrue(app.screenText().toString(), app.tap("Private chats are off"))
        assertTrue(app.screenText().toString(), app.tapLast("Turn on"))
        assertTrue(app.screenText().toString(), app.waitForText("Create account") && app.tapLast("Create account"))
        assertTrue(app.screenText().toString(), app.tapLast("Create account"))
        app.onNode(hasSetTextAction() and hasText("Username")).performTextInput(uniqueName("me"))
        // The name is checked with the relay a moment after typing stops.
        app.settle(2)
        assertTrue(app.screenText().toString(), app.tapLast("Create account"))
        assertTrue(app.screenText().toString(), app.waitForText("Skip", 30))
        repeat(6) { if ("Continue without picking" !in app.screenText()) app.tapLast("Skip") }
        assertTrue(app.screenText().toString(), "Explore communities" in app.screenText() && "I have a link" in app.screenText())
        // Create leaves the setup for the Community tab and asks it for its create form. (That form
        // holds text fields, which never let Compose idle under the tests' host yet: nothing waits
        // for the screen after this tap.)
        app.onNode(hasText("Create a community") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        assertNull(AccountSetupStore.mode.value)
        assertTrue(LaunchGate.createCommunityRequested)
        assertEquals("community", TourNavigation.requests.value?.target)
    }
}
