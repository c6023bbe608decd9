/*
 * Exports an encrypted backup of random wallet entropy to a file and resets the test store. It
 * then drives the recovery screen: picks the file through the document picker, enters a wrong
 * passphrase and then the right one. Finally it checks that the activity finishes as restored,
 * with the same entropy stored and marked as backed up.
 */
package com.renvotro.midnightmessenger.wallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.SecureRandom

/** Backup and recovery of the Midnight test wallet, through its recovery screen on a phone with no wallet. */
@RunWith(AppRunner::class)
class WalletRecoveryTest {
    @get:Rule
    val app = createAndroidComposeRule<MidnightWalletRecoveryActivity>()

    private fun shows(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun anEncryptedBackupFileRestoresTheWallet() {
        val entropy = ByteArray(32).also(SecureRandom()::nextBytes)
        val file = File(app.activity.cacheDir, "midnight-select-test-wallet.mswallet")
        // A copy is exported so that entropy stays intact for the word comparison at the end,
        // whatever exportBackup does with its argument.
        file.writeBytes(MidnightWalletRecovery.exportBackup(entropy.copyOf(), "correct horse battery".toCharArray()))
        MidnightTestStorePool.resetForReplacement(app.activity)

        app.onNodeWithText("Restore from file").performClick()
        app.waitForIdle()
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The file's URI is handed back as the picked document, as the system picker would return
        // it.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.waitUntil(10_000) { shows("Ready to open") }

        app.onNode(hasSetTextAction()).performTextInput("wrong passphrase")
        app.onNodeWithText("Restore").performClick()
        app.waitUntil(20_000) { shows("Wrong passphrase") }
        // performTextInput inserts at the cursor, so this entry reads as the right passphrase only
        // if the field no longer holds the wrong one.
        app.onNode(hasSetTextAction()).performTextInput("correct horse battery")
        app.onNodeWithText("Restore").performClick()
        app.waitUntil(20_000) { app.activity.isFinishing }

        assertEquals(MidnightWalletRecoveryActivity.RESULT_RESTORED, shadowOf(app.activity).resultCode)
        val store = MidnightTestWalletStore(app.activity)
        assertTrue(store.backedUp())
        // Matching word lists show that the restored entropy is the one that was exported.
        assertEquals(MidnightWalletRecovery.words(entropy), MidnightWalletRecovery.words(store.entropyForBackup()))
    }
}
