/*
 * Launches PhoneDialActivity with an ACTION_DIAL tel: intent, then steps through "Review call" and
 * "Continue". In one test the app is the default dialer and holds CALL_PHONE, so Continue must
 * place the call through Telecom with the same number. In the other, a separate phone app is
 * registered for ACTION_DIAL; the number must be handed to that app, and CallRecents must log the
 * call as a handoff.
 */
package com.renvotro.midnightmessenger.calling

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRule
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The dial screen the phone opens for a tel: number: review the number, then place the carrier call. */
@RunWith(AppRunner::class)
class CallDialTest {
    /**
     * An empty compose rule, because each test launches the activity itself through
     * ActivityScenario and the rule finds that activity's compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Fails, naming the label, if no clickable node shows it. Otherwise it clicks the first match
     * through its semantics action, which works even off screen, and waits for idle.
     */
    private fun tap(label: String) {
        compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().let { assertTrue("no $label", it.isNotEmpty()) }
        compose.onAllNodes(hasText(label) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun dialReviewAndPlaceACarrierCall() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val telecom = app.getSystemService(TelecomManager::class.java)
        // Being the default dialer with the CALL_PHONE grant is what lets the screen place the
        // call itself.
        shadowOf(telecom).setDefaultDialerPackage(app.packageName)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550102345")).setClass(app, PhoneDialActivity::class.java)
        ActivityScenario.launch<PhoneDialActivity>(dial).use {
            compose.waitForIdle()
            tap("Review call")
            tap("Continue")
            // The recorded outgoing call must carry the tel: address given in the dial intent.
            val placed = shadowOf(telecom).onlyOutgoingCall
            assertEquals("tel", placed.address.scheme)
            assertEquals("+15550102345", placed.address.schemeSpecificPart)
        }
    }

    @Test
    fun withoutTheDialerRoleTheCallIsHandedToThePhoneApp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The app is not the default dialer here, so the call must go to whichever app takes
        // ACTION_DIAL for tel: data.
        val phoneApp = ComponentName("com.example.phone", "com.example.phone.Dial")
        // Another phone app that takes ACTION_DIAL.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = phoneApp.packageName; name = phoneApp.className; exported = true; enabled = true
            applicationInfo = ApplicationInfo().apply { packageName = phoneApp.packageName; enabled = true }
            nonLocalizedLabel = "Phone"
        })
        shadowOf(app.packageManager).addIntentFilterForActivity(phoneApp, IntentFilter(Intent.ACTION_DIAL).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel")
        })
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550104444")).setClass(app, PhoneDialActivity::class.java)
        ActivityScenario.launch<PhoneDialActivity>(dial).use { scenario ->
            compose.waitForIdle()
            tap("Review call")
            // The phone app is looked up off the main thread.
            repeat(500) {
                if (compose.onAllNodes(hasText("Opens Phone")).fetchSemanticsNodes().isEmpty()) {
                    Thread.sleep(20)
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
            tap("Continue")
            scenario.onActivity { activity ->
                val opened = shadowOf(activity).nextStartedActivity
                // The started activity must be the other app's component, carrying the number that
                // was dialled.
                assertEquals(phoneApp, opened.component)
                assertEquals("+15550104444", opened.data!!.schemeSpecificPart)
            }
        }
        // The recents row is written off the main thread, so it is polled for about ten seconds
        // before its kind is read.
        repeat(500) { if (CallRecents.state.value?.calls?.any { it.number == "+15550104444" } != true) Thread.sleep(20) }
        assertEquals(RecentKind.HANDOFF, CallRecents.state.value!!.calls.first { it.number == "+15550104444" }.kind)
    }
}
