package com.renvotro.midnightmessenger.wallet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.host.AppRunner
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Midnight Preview test wallet screen, as "Manage test wallet" opens it on a phone with no wallet. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MidnightTestWalletTest {
    @get:Rule
    val app = createAndroidComposeRule<MidnightTestWalletActivity>()

    @Test
    fun createTestWalletSealsANewWalletThatAsksForItsBackup() {
        app.onNodeWithText("Create test wallet").performClick()
        // The new wallet opens in the simple wallet; More leads to the full screen.
        app.waitUntil(10_000) { app.onAllNodes(androidx.compose.ui.test.hasText("More")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("More").performClick()
        app.waitUntil(10_000) { app.onAllNodes(androidx.compose.ui.test.hasText("Not backed up yet")).fetchSemanticsNodes().isNotEmpty() }
        val store = app.activity.store
        assertTrue(store.exists())
        assertFalse(store.backedUp())
        assertTrue(MidnightWalletRecovery.words(store.entropyForBackup()).size == 24)
    }
}
