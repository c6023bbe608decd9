/*
 * Drives MainActivity in Compose as a new user through the You pages and checks each screen
 * against the state behind it. Most tests sign in first, walk a chain of labels with `open`, and
 * then compare the joined screen text with the backing store, the relay or SignalMessaging. Saves
 * and syncs finish asynchronously, so checks poll with `eventually` or `waitForText` and let the
 * UI settle between steps. The tour that follows sign-up is skipped when it appears. The Tor test
 * sets the hide-IP mode back to OFF in a `finally` block, whether or not its checks pass.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppHost
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.location.LocationVisibility
import com.renvotro.midnightmessenger.location.MapAudience
import com.renvotro.midnightmessenger.location.MapPrivacyProfile
import com.renvotro.midnightmessenger.location.MapShareDuration
import com.renvotro.midnightmessenger.location.MapShareRules
import com.renvotro.midnightmessenger.location.MapSharingPreferenceStore
import com.renvotro.midnightmessenger.privacy.HideIp
import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.SafetyReport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Jobs on the You pages: map sharing choices, accent ink, the at-a-glance backup, the Loft row, the Blocked list, the Founder dashboard, Tor, the Loft network switch, the Loft hop route. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class YouPagesTest {
    /**
     * This launches MainActivity for each test.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The screen's visible text is joined with " | " for failure messages.
     */
    private fun text() = app.screenText().joinToString(" | ")

    /**
     * The labels are tapped in order, and the test fails on the first one that is missing, quoting
     * the screen.
     */
    private fun open(vararg path: String) = path.forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }

    /** A new user who set up private chats (the relay stand-in's open sign-up). */
    private fun signedIn(): String {
        NewUser.start(app)
        // Sign-up is a suspend call, run to completion before the UI is checked.
        val me = runBlocking { signUp() }
        // The tour may appear within 3 and is skipped only if it does.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        // Returns the signed-in user's id, which peers use to message this account.
        return me
    }

    @Test
    fun locationSheetSavesTheSharingChoices() {
        signedIn()
        // "Location" is tapped twice: first on the Privacy page, then again after "Show on map".
        open("You", "Privacy", "Location", "Show on map", "Location")
        val store = MapSharingPreferenceStore(app.activity)
        var expected = MapShareRules()
        // Each choice expects exactly one more field changed, because `next` is built from the
        // running `expected`.
        fun choose(label: String, next: MapShareRules) {
            assertTrue("no $label: ${text()}", app.tap(label))
            expected = next
            // The store is polled for up to 5 until the PERSONAL rules match, since saving is
            // asynchronous.
            assertTrue(eventually(5) { runBlocking { store.read() }.rules(MapPrivacyProfile.PERSONAL) == expected })
            app.settle(1)
        }
        choose("Family", expected.copy(audience = MapAudience.FAMILY))
        choose("Region", expected.copy(visibility = LocationVisibility.REGION))
        choose("1 hour", expected.copy(duration = MapShareDuration.ONE_HOUR))
        // "5,000 ft" must be stored as 5_000 feet.
        choose("5,000 ft", expected.copy(safetyRadiusFeet = 5_000))
        assertTrue(text(), "Saved" in app.screenText())
    }

    @Test
    fun accentInkIsChosenOnAppearance() {
        NewUser.start(app)
        open("You", "Appearance", "Airmail blue")
        // The label "Airmail blue" is saved as the key "ocean" under "accent" in the activity's
        // preferences.
        assertEquals("ocean", app.activity.getPreferences(Context.MODE_PRIVATE).getString("accent", null))
    }

    @Test
    fun atAGlanceSaysHowTheBackupStands() {
        signedIn()
        open("You", "Privacy")
        // Sign-up turns automatic backups on and makes the first one.
        assertTrue(text(), "Backup is up to date" in app.screenText())
        // A raw type name must never leak onto the screen.
        assertFalse(text(), app.screenText().any { "AutoBackupStatus" in it })
    }

    @Test
    fun runALoftRowSaysWhatItOffersAReadyAccount() {
        signedIn()
        open("You")
        assertTrue(text(), "Link a Loft to your account" in app.screenText())
        assertFalse(text(), "Your Loft is running" in app.screenText())
    }

    @Test
    fun blockedPageListsThePeopleBlockedAndUnblocks() {
        val peer = Peer()
        // The peer messages this account first, so there is a conversation with someone to block.
        peer.say(signedIn(), "hi")
        // Syncing before blocking makes the peer known locally.
        runBlocking { SignalMessaging.sync(ctx); SignalMessaging.block(ctx, peer.id) }
        open("You", "Privacy", "Blocked")
        assertTrue(text(), app.screenText().any { peer.username in it })
        assertTrue(text(), app.tap("Unblock"))
        assertTrue(eventually(5) { app.settle(1); app.screenText().none { peer.username in it } })
        // Unblocking must clear the block in SignalMessaging, not only remove the row.
        assertFalse(SignalMessaging.isBlocked(peer.id))
    }

    /** Job: the safety team's Founder dashboard: Admin lists the account under review and clears it; Reports shows a report, Block and its status. */
    @Test
    fun teamsFounderDashboardClearsAReviewAndTriagesAReport() {
        signedIn()
        // Taking the official username with the team claim code returns null on success, which
        // makes this account the team's.
        assertNull(runBlocking { SignalMessaging.changeUsername(ctx, SafetyReport.OFFICIAL_USERNAME, AppHost.TEAM_CLAIM_CODE) })
        val reporter = Peer("reporter")
        val spammer = Peer("spammer")
        spammer.say(reporter.username, "cheap watches, dm me")
        // The reporter syncs until the spam arrives, so there is a message to report.
        assertTrue(eventually { reporter.account.sync(); reporter.account.conversation(spammer.id).any { it.text == "cheap watches, dm me" } })
        reporter.account.report(reporter.account.conversation(spammer.id).single { it.text == "cheap watches, dm me" }, SafetyReport.Reason.SPAM.id)
        // The app syncs until the report shows up among incoming reports.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.incomingReports().isNotEmpty() })
        // Puts the spammer under review on the relay directly, at the origin read from the
        // "midnight.relay.origin" property.
        val review = URL(System.getProperty("midnight.relay.origin") + "/_stub/reviews/${spammer.id}").openConnection() as HttpURLConnection
        review.requestMethod = "POST"
        assertEquals(200, review.responseCode)
        open("You", "Privacy", "Technical details", "Founder dashboard", "Admin", "Refresh")
        assertTrue(text(), app.waitForText("accounts: ") && "@${spammer.username}" in app.screenText())
        open("Clear")
        assertTrue(text(), eventually { app.settle(1); "@${spammer.username}" !in app.screenText() })
        open("Close", "Reports")
        // The report names the spammer by the first 8 characters of its id.
        assertTrue(text(), app.screenText().any { it.startsWith("Reported:") && spammer.id.take(8) in it })
        open("Block")
        // The second "Block" is the last node with that label, tapped to confirm.
        assertTrue(app.tapLast("Block"))
        assertTrue(text(), eventually { app.settle(1); SignalMessaging.isBlocked(spammer.id) && "Blocked on this phone." in app.screenText() })
        open("Mark reviewing")
        // Marking the report reviewing must move it into the reviewing count.
        assertTrue(text(), app.waitForText("Reviewing (1)"))
    }

    /** Job: the Loft network switch on the network page reaches the relay: turned on, then off. */
    @Test
    fun turningTheLoftNetworkOffReachesTheRelay() {
        signedIn()
        open("You", "Privacy", "Technical details", "Open network")
        repeat(2) {
            // The first toggle is switched twice: on, then off.
            app.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
            app.settle()
        }
        assertTrue(text(), "Loft network is off" in app.screenText())
        // The relay must report that cells are off, not just the screen.
        assertTrue(eventually { runBlocking { SignalMessaging.networkStatus() }.getOrNull()?.status?.cellsOn == false })
    }

    /** Job: the Loft hop row says which Loft carried your last message, and whether that route is live. */
    @Test
    fun loftHopRowShowsTheLastMessagesRoute() {
        NewUser.start(app)
        // Sign-up asks for a Loft hop this time.
        val me = runBlocking { signUp(loftHop = true) }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        peer.say(me, "hi")
        // `sendText` returns null when the send succeeds.
        runBlocking { SignalMessaging.sync(ctx); assertNull(SignalMessaging.sendText(ctx, peer.id, "hey")) }
        assertTrue(eventually { peer.inbox().any { it.text == "hey" } })
        // This relay offers no hop, so the message went straight to it.
        open("You", "Privacy")
        assertTrue(text(), "Route: Sent directly · Live" in app.screenText())
    }

    /** Job: an ordinary account's Admin on the Founder dashboard shows the relay's refusal. */
    @Test
    fun ordinaryAccountsAdminShowsTheRelaysRefusal() {
        signedIn()
        open("You", "Privacy", "Technical details", "Founder dashboard", "Admin", "Refresh")
        // The relay's refusal is shown with the app's not-allowed string.
        assertTrue(text(), app.waitForText(ctx.getString(com.renvotro.midnightmessenger.R.string.sm_err_not_allowed)))
    }

    @Test
    fun throughTorEndsAtTorIsntAnswering() {
        NewUser.start(app)
        try {
            open("You", "Privacy", "Through Tor")
            assertTrue(text(), app.screenText().any { it.endsWith("Wait for Tor") })
            // The stand-in binds and never reports; after 30 s of silence TorController gives up.
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(50)
            }
            app.settle(1)
            assertTrue(text(), app.screenText().any { "Tor isn't answering" in it })
            // Retry starts Tor again.
            assertTrue(text(), app.tap("Retry"))
            // After Retry the row is back to waiting for Tor.
            assertTrue(text(), app.screenText().any { it.endsWith("Wait for Tor") })
        } finally {
            // Turns hide-IP back OFF even when an assertion failed.
            HideIp.setMode(app.activity, HideIpMode.OFF)
        }
    }
}
