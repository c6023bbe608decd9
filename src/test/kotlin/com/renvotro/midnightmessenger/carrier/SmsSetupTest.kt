/*
 * Drives first-run setup through MainActivity's Compose UI under Robolectric. It taps through
 * onboarding to the inbox's "Make default" prompt and checks the role request that tap starts. It
 * then marks the SMS role held, returns RESULT_OK and checks the permission request that follows.
 * Last, it grants the permissions, gives the phone two active subscriptions and a default matching
 * neither, and reads the line labels and setup stage from them.
 */
package com.renvotro.midnightmessenger.carrier

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Job 1: becoming the default SMS app from the inbox's prompt, then SMS permissions, then the
 *  SIM lines the setup stage reads. */
@RunWith(AppRunner::class)
class SmsSetupTest {
    /**
     * Named app_ so it does not clash with the imported Phone.app, the application used for system
     * services.
     */
    @get:Rule
    val app_ = createAndroidComposeRule<MainActivity>()

    @Test
    fun inboxPromptAsksForTheSmsRoleThenItsPermissions() {
        // The role is offered but not held, which leaves the inbox showing its "Make default"
        // prompt.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        with(app_) {
            settle()
            // check throws if a button is missing, and the while loop taps "Next" until none is
            // left, whatever the number of onboarding pages.
            check(tap("Continue · English"))
            while (tap("Next")) Unit
            check(tap("Get started"))
            assertTrue(tap("Make default"))
        }
        val activity = shadowOf(app_.activity)
        val ask = activity.nextStartedActivityForResult
        assertEquals("android.app.role.action.REQUEST_ROLE", ask.intent.action)
        assertEquals(RoleManager.ROLE_SMS, ask.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // Android confirms the role; the app then asks for SMS access.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        activity.receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        app_.settle(1)
        val asked = activity.lastRequestedPermission
        // containsAll allows more permissions than these three to be asked for.
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)))

        // Two lines, and the phone's default for texts is neither: a line is chosen per message.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE)
        // Labels come from the display name plus the slot index + 1, with "eSIM" for an embedded
        // line; the blank name of subscription 5 becomes "Mobile line".
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(0).setDisplayName("Work").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(1).setDisplayName("").setIsEmbedded(true).buildSubscriptionInfo(),
        )
        // Default 9 matches neither active id, 4 nor 5.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(9)
        assertEquals(listOf(SimLine(4, "Work · SIM 1"), SimLine(5, "Mobile line · eSIM 2")), readSimLines(app))
        val setup = AndroidSmsSetup.read(app)
        // CHOOSE_LINE with canStart true: no line is fixed, but setup does not block sending.
        assertEquals(SmsSetupStage.CHOOSE_LINE, setup.stage)
        assertTrue(setup.canStart)
    }
}
