/*
 * Checks typed recovery words against an opened wallet identity off the main thread, then confirms
 * the reviewed vault is still selected in the store. Results are applied only while attempt still
 * equals generation, so a superseded attempt changes no state, and the words are wiped on every
 * path.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CardanoWalletAccessActivity.checkBackupAttempt(
    attempt: Int,
    words: List<CharArray>,
    opened: CardanoLocalIdentity,
    review: CardanoVaultIndex
) {
    // Wipes the entered words and clears the busy state if this attempt is still current.
    fun scrub() {
        words.forEach { it.fill('\u0000') }
        if (attempt == generation) busy = false
    }

    try {
        val matches = withContext(Dispatchers.Default) {
            opened.matchesBackup(words)
        }
        val unchanged = withContext(Dispatchers.IO) {
            store.isSelected(review)
        }
        if (attempt == generation) {
            // A backgrounded activity, a changed selection or a passed unlock deadline locks the
            // wallet instead of showing a result.
            if (foreground() && unchanged && SystemClock.elapsedRealtime() < expiresAt) {
                backupResult = if (matches) {
                    "Backup matches this wallet. Keep it offline and private."
                } else {
                    "These words belong to a different wallet. Your saved wallet is unchanged."
                }
                backupConfirmed = matches
                // On a mismatch, checkingBackup keeps its value.
                if (matches) checkingBackup = false
            } else {
                lock("Wallet changed or closed. Open it again.")
            }
        }
    } catch (error: CancellationException) {
        // Rethrowing keeps cancellation from being reported as a failed check.
        throw error
    } catch (error: Exception) {
        if (attempt == generation) {
            backupResult =
                "Couldn't check the backup. Use exactly 24 valid English words in order. Nothing was changed."
        }
    } finally {
        // Runs after success, failure and cancellation alike.
        scrub()
    }
}
