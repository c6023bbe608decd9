/*
 * Validates a signing attempt with the given cipher on a background thread, then checks on the IO
 * dispatcher that the reviewed vault is unchanged, and writes the outcome to the activity. Every
 * write is gated on attempt still equaling activity.generation, so a superseded run changes
 * nothing, and current is closed whatever happens.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completeSigningCheck(
    review: CardanoVaultIndex?,
    attempt: Int,
    activity: CardanoWalletAccessActivity,
    current: CardanoSigningCheck,
    cipher: Cipher
) {
    try {
        val valid = withContext(Dispatchers.Default) { SigningValidCheck(current, cipher)() }
        // A null review counts as changed, so the activity is locked rather than given a result.
        val reviewUnchanged = review != null &&
                withContext(Dispatchers.IO) { CompleteSigningUnchangedCheck(activity, review)() }
        if (attempt == activity.generation) {
            if (!activity.foreground() || !reviewUnchanged ||
                SystemClock.elapsedRealtime() >= activity.expiresAt
            ) {
                activity.lock("Wallet changed or check expired. Open it again.")
            } else {
                activity.signingResult = if (valid) {
                    "Local signing check passed. No transaction was signed or sent."
                } else {
                    "Signing did not match this wallet. No transaction was signed or sent."
                }
                activity.signingConfirmed = valid
            }
        }
    } catch (exc: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed check.
        throw exc
    } catch (_: Exception) {
        if (attempt == activity.generation) {
            activity.signingResult = "Signing check could not finish. No transaction was signed or sent."
        }
    } finally {
        current.close()
        if (attempt == activity.generation) activity.busy = false
    }
}
