package com.renvotro.midnightmessenger.wallet

import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import com.renvotro.midnightmessenger.host.AppRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom

/** Backup and recovery of the Midnight test wallet: an encrypted backup file restored on a phone with no wallet. */
@RunWith(AppRunner::class)
class WalletRecoveryTest {
    private val passphrase = "correct horse battery".toCharArray()

    @Test
    fun aBackupFileRestoresTheWalletOnAnotherPhone() {
        val entropy = ByteArray(32).also(SecureRandom()::nextBytes)
        val file = MidnightWalletRecovery.exportBackup(entropy, passphrase.copyOf())
        try {
            MidnightWalletRecovery.importBackup(file, "wrong passphrase!".toCharArray())
            fail("a wrong passphrase opened the backup")
        } catch (_: MidnightWalletRecovery.ImportError.WrongPassphraseOrDamaged) {
        }
        val opened = MidnightWalletRecovery.importBackup(file, passphrase.copyOf())
        assertArrayEquals(entropy, opened)

        val screen = Robolectric.buildActivity(MidnightWalletRecoveryActivity::class.java).setup().get()
        MidnightTestStorePool.resetForReplacement(screen)
        screen.beginRestore(opened)
        val until = System.currentTimeMillis() + 20_000
        while (!screen.isFinishing && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(MidnightWalletRecoveryActivity.RESULT_RESTORED, shadowOf(screen).resultCode)
        val store = MidnightTestWalletStore(screen)
        assertTrue(store.backedUp())
        assertEquals(MidnightWalletRecovery.words(entropy), MidnightWalletRecovery.words(store.entropyForBackup()))
    }
}
