package com.renvotro.midnightmessenger.signal

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.calling.CallRecents
import com.renvotro.midnightmessenger.calling.PrivateTelecom
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.notifications.AlertShows
import com.renvotro.midnightmessenger.notifications.CommunityAlerts
import com.renvotro.midnightmessenger.notifications.NotificationChoices
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.LiveLocation
import com.renvotro.midnightmessenger.ui.AppHaptics
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The You tab's settings that reach first-commit jobs: location, instant alerts, alert choices, switches, verification. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class YouSettingsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Screen text joined with " | " so failure messages stay readable.
     */
    private fun text() = app.screenText().joinToString(" | ")

    private fun open(vararg path: String) = path.forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }

    /** The app's first start, signed up on the relay stand-in; returns the username. */
    private fun signedIn(): String {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        // The tour may not show; the wait only decides whether to skip it.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        return me
    }

    @Test
    fun locationSettingsStopAShareAndKeepCirclesAndUnits() {
        val peer = Peer()
        // signedIn runs first as the argument, so the peer writes to the new account.
        peer.say(signedIn(), "hi")
        runBlocking {
            SignalMessaging.sync(ctx)
            assertNull(SignalMessaging.sendText(ctx, peer.id, "hello"))
            // One hour at city precision gives the Location screen one active share to list.
            assertNull(SignalMessaging.startLiveLocation(ctx, peer.id, LiveLocation.Duration.HOUR_1, LiveLocation.Precision.CITY))
        }
        // The screen names the peer by display name, else by username.
        val name = SignalMessaging.contact(peer.id)!!.let { it.displayName ?: it.username!! }
        open("You", "Privacy", "Location")
        assertTrue(text(), "1 person sees where you are" in app.screenText() && name in app.screenText())
        // Family (the first circle) sees you to about 100 m, and they are family.
        assertTrue(app.tap("Edit who sees it"))
        assertTrue(app.tapLast("Area of about 100 m"))
        // Picking the person here puts them in the family circle, as checked below.
        assertTrue(app.tapLast(name))
        assertTrue(app.tapLast("Save"))
        // Polled until the saved settings show both the circle and the precision.
        assertTrue(eventually {
            SignalMessaging.liveLocationSettings().let { it.circleOf(peer.id) == LiveLocation.Circle.FAMILY && it.family == LiveLocation.Precision.AREA_100M }
        })
        assertTrue(app.tap("US (miles)"))
        assertTrue(eventually { SignalMessaging.liveLocationSettings().units == LiveLocation.Units.US })
        assertTrue(app.tap("Stop sharing"))
        // The first Stop sharing opens a confirmation; the last match is its button.
        assertTrue(app.tapLast("Stop sharing"))
        assertTrue(eventually { SignalMessaging.liveLocationShares().isEmpty() })
    }

    @Test
    fun instantAlertsThroughAPushAppLetCallsRingWhenClosed() {
        signedIn()
        val ntfy = ComponentName("io.heckel.ntfy", "io.heckel.ntfy.up.DistributorReceiver")
        shadowOf(ctx.packageManager).apply {
            addReceiverIfNotPresent(ntfy)
            // The same fake ntfy distributor as in UnifiedPushReceiverTest, added after sign-in
            // and before the Notifications screen lists push apps.
            addIntentFilterForReceiver(ntfy, IntentFilter(UnifiedPushWake.ACTION_REGISTER))
        }
        open("You", "Notifications")
        assertTrue(text(), "Instant alerts" in app.screenText() && "Not set up" in app.screenText())
        open("See apps that can push", "Use this")
        // This broadcast's token is sent back below, as the push app would send it.
        val register = shadowOf(ctx as Application).broadcastIntents.last { it.action == UnifiedPushWake.ACTION_REGISTER }
        assertEquals("io.heckel.ntfy", register.`package`)
        // The push app answers with our endpoint; the relay stand-in takes it.
        ctx.sendBroadcast(
            Intent(UnifiedPushWake.ACTION_NEW_ENDPOINT).setPackage(ctx.packageName)
                .putExtra("token", register.getStringExtra("token")).putExtra("endpoint", "https://push.example/up/abc"),
        )
        // Runs the receiver before waiting for the OK label.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(), app.waitForText(UnifiedPushWake.RelayState.OK.label))
        assertTrue(text(), "Calls ring through the push helper." in app.screenText())
        // Change offers the push helper: its button opens ntfy's download page.
        assertTrue(app.tap("Change"))
        assertTrue(text(), app.tapLast("Get ntfy"))
        // Drains every started activity until null, looking for one opened at the ntfy download
        // address.
        assertTrue(generateSequence { shadowOf(app.activity).nextStartedActivity }.any { it.dataString == RingWhenClosed.NTFY_FDROID })
        assertTrue(app.tap("Turn off instant alerts"))
        // Turning instant alerts off returns the relay state to NONE.
        assertTrue(text(), app.waitForText(UnifiedPushWake.RelayState.NONE.label))
    }

    @Test
    fun alertChoicesAreKeptFromTheNotificationSettings() {
        // No sign-up: these choices are stored without an account.
        NewUser.start(app)
        // Notifications appears twice: the You entry, then the item of the same name on that
        // screen. Each later label is one tapped choice.
        open("You", "Notifications", "Notifications", "Name and message", "Calls ring", "Every message", "Message cards in Android Auto")
        assertEquals(AlertShows.NAME_AND_MESSAGE, NotificationChoices.shows(ctx))
        // Tapping Calls ring leaves it off.
        assertFalse(NotificationChoices.callsRing(ctx))
        assertEquals(CommunityAlerts.ALL, NotificationChoices.communityAlerts(ctx))
        assertTrue(CarMessaging.enabled(ctx))
    }

    @Test
    fun vibrationRecentsAndThePhoneCallSystemSwitch() {
        // Telecom is declared before sign-in, so the app starts on a device that has it.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_TELECOM, true)
        signedIn()
        open("You", "Notifications", "Vibration", "Phone call system")
        assertFalse(AppHaptics.on)
        // Each tap in the path above flipped its switch off.
        assertFalse(PrivateTelecom.isEnabled(ctx))
        open("Phone")
        // Takes the first clickable node with that description and clicks it through its semantics
        // action rather than a touch.
        app.onAllNodes(hasContentDescription("Recents options") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
        open("Turn off recents")
        assertTrue(text(), app.waitForText("Recents are off"))
        // The state value is nullable; comparing it to false fails on null as well as on true.
        assertEquals(false, CallRecents.state.value?.enabled)
    }

    @Test
    fun returnFromTheVerificationSiteOpensTheAgeCheckAndConfirmationsExplainIt() {
        signedIn()
        // Creating the return activity makes it start the next activity, which is taken below as
        // the intent to forward.
        val site = Robolectric.buildActivity(VerifiedReturnActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("midnightselect://verified"))).create().get()
        // The return brings the app forward, as the system hands the intent to the running activity.
        val forward = shadowOf(site).nextStartedActivity
        // onNewIntent is protected, so it is called by reflection on the UI thread; the launch
        // intent is put back afterwards, so activity.intent stays the original.
        app.runOnUiThread {
            val launch = app.activity.intent
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(app.activity, forward)
            app.activity.intent = launch
        }
        app.settle()
        // The forwarded intent opens the age check, whose How it works link opens the explanation.
        assertTrue(text(), app.waitForText("Prove you're a real adult without sharing your documents."))
        assertTrue(app.tap("How it works"))
        assertTrue(text(), "How the passport check works" in app.screenText())
    }
}
