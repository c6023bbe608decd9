/*
 * Compares the entered backup words on the IO dispatcher, then records the result only if this
 * attempt is still current, the activity is in the foreground, and expiresAt has not passed.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CardanoPreprodWalletActivity.checkBackupAttempt(
    attempt: Int,
    words: List<CharArray>,
    review: CardanoVaultIndex,
    current: CardanoPreprodIdentity
) {
    try {
        val matches = withContext(Dispatchers.IO) {
            checkBackupMatches(review, current, words)
        }
        if (attempt == generation && foreground()) {
            if (environment.elapsed() < expiresAt) {
                backupChecked = matches
                notice = if (matches) {
                    "Backup matches."
                } else {
                    "Those words do not match this test wallet. Check your written backup."
                }
                if (matches) checkingBackup = false
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so a cancelled coroutine is not reported as a failed check.
        throw error
    } catch (error: Exception) {
        if (attempt == generation) notice = "Backup could not be checked."
    } finally {
        // Overwrites every word's characters with zeros even when the comparison throws or is
        // cancelled.
        words.forEach { word -> word.fill('\u0000') }
        if (attempt == generation) busy = false
    }
}
