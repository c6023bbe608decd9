package com.renvotro.midnightmessenger.wallet

import android.app.KeyguardManager
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CardanoWalletAccessActivity : FragmentActivity() {
    @Volatile private var expiresAt = 0L

    private var expiry: Job? = null

    /**
     * Async work captures this value at launch and drops its result if it has changed by the time
     * it finishes.
     */
    @Volatile private var generation = 0

    private var identity: CardanoLocalIdentity? = null
    private var openPaymentAfterUnlock = false
    private var selected: CardanoVaultIndex? = null

    /**
     * Work is allowed only while the screen is resumed and the device is not locked.
     */
    private fun foreground(): Boolean =
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !getSystemService(KeyguardManager::class.java).isDeviceLocked

    private fun unlock() {
        if (busy || !foreground()) return
        lock(null)
        busy = true
        val target = generation
        lifecycleScope.launch { unlockWallet(target, this@CardanoWalletAccessActivity) }
    }

    private fun complete(
        current: CardanoWalletAccess,
        cipher: Cipher,
    ) {
        val target = generation
        lifecycleScope.launch {
            var opened: CardanoLocalIdentity? = null
            try {
                withContext(Dispatchers.Default) { opened = current.open(cipher) }
                val expected = selected
                // The vault is re-read after decryption, so a wallet switched during the open is
                // rejected.
                val current =
                    expected != null &&
                        withContext(Dispatchers.IO) { cardanoVault(this@CardanoWalletAccessActivity).current() == expected }
                if (target != generation || !foreground() || !current) {
                    // A stale result shows no message, so it cannot overwrite the state of a newer
                    // attempt.
                    if (target == generation) {
                        lock("Wallet changed or closed. Open it again.")
                    }
                    return@launch
                }
                identity = opened
                // Clearing this hands ownership to identity, so the finally block no longer closes
                // it.
                opened = null
                reference = checkNotNull(identity).reference()
                busy = false
                message = null
                // The unlocked wallet stays usable for two minutes.
                expiresAt = SystemClock.elapsedRealtime() + 120_000
                if (openPaymentAfterUnlock) {
                    openPaymentAfterUnlock = false
                    quoteDraft = true
                }
                expiry = lifecycleScope.launch { watchExpiry(this@CardanoWalletAccessActivity) }
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                if (target == generation) {
                    lock(
                        "Wallet couldn't be opened. Retry or recover from your offline backup. No wallet data was replaced.",
                    )
                }
            } finally {
                opened?.close()
                current.close()
            }
        }
    }

    private fun checkBackup() {
        val unlocked = identity ?: return
        val expected = selected ?: return
        // Elapsed realtime is monotonic, so changing the wall clock cannot extend the unlock.
        if (busy || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) {
            lock("Open the wallet again before checking its backup.")
            return
        }
        // "  Abandon  ABILITY " becomes ["abandon", "ability"]; blank input yields one empty word.
        val words = recoveryInput.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).map { it.toCharArray() }
        // The typed words are cleared before verification starts.
        recoveryInput = ""
        backupResult = null
        backupConfirmed = false
        busy = true
        val target = generation
        lifecycleScope.launch {
            verifyBackup(target, this@CardanoWalletAccessActivity, words, unlocked, expected)
        }
    }

    private fun checkSigning() {
        val expected = selected ?: return
        val selectedReference = reference ?: return
        if (busy || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        busy = true
        signingResult = null
        signingConfirmed = false
        val target = generation
        lifecycleScope.launch {
            verifySigning(target, this@CardanoWalletAccessActivity, expected, selectedReference)
        }
    }
}
