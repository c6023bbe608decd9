package com.renvotro.midnightmessenger.calling

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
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
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun tap(label: String) {
        compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().let { assertTrue("no $label", it.isNotEmpty()) }
        compose.onAllNodes(hasText(label) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun dialReviewAndPlaceACarrierCall() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val telecom = app.getSystemService(TelecomManager::class.java)
        shadowOf(telecom).setDefaultDialerPackage(app.packageName)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550102345")).setClass(app, PhoneDialActivity::class.java)
        ActivityScenario.launch<PhoneDialActivity>(dial).use {
            compose.waitForIdle()
            tap("Review call")
            tap("Continue")
            val placed = shadowOf(telecom).onlyOutgoingCall
            assertEquals("tel", placed.address.scheme)
            assertEquals("+15550102345", placed.address.schemeSpecificPart)
        }
    }
}
