/*
 * Reads network state for the addresses on the IO dispatcher and rechecks the vault selection. It
 * publishes the snapshot only if no newer check began, the activity is in the foreground, the
 * selection is unchanged and the deadline has not passed; otherwise it locks the wallet. The
 * reader is always closed when the check ends.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun runNetworkCheck(
    attempt: Int,
    activity: CardanoWalletAccessActivity,
    networkAttempt: Int,
    reader: CardanoNetworkRead,
    addresses: List<String>,
    review: CardanoVaultIndex,
) {
    // The job is passed into the network read so it can notice when this check is cancelled.
    val activeJob = coroutineContext[Job]!!
    // True while no newer unlock or network check has started.
    fun current() = attempt == activity.generation &&
        networkAttempt == activity.networkGeneration
    fun clearActive() {
        activity.busy = false
        activity.networkChecking = false
        activity.networkReader = null
        activity.networkJob = null
    }
    try {
        val snapshot = withContext(Dispatchers.IO) {
            activity.checkNetworkResult(
                reader, addresses, activeJob, attempt, networkAttempt,
            )
        }
        val selectionStillCurrent = withContext(Dispatchers.IO) {
            isUnchangedSelection(activity, review)
        }
        if (current()) {
            if (
                activity.foreground() && selectionStillCurrent &&
                SystemClock.elapsedRealtime() < activity.expiresAt
            ) {
                activity.networkResult = snapshot
            } else {
                activity.lock("Wallet changed or closed. Open it again.")
            }
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a provider failure.
        throw cancellation
    } catch (_: Exception) {
        if (current()) {
            activity.networkError =
                "Couldn't obtain a complete, current provider response." +
                    " No balance was assumed. You can retry the check."
        }
    } finally {
        reader.close()
        // A check that is no longer current must not clear state that a newer check now owns.
        if (current()) clearActive()
    }
}
