/*
 * Reconciles a pending record through its submission, then loads recent receipts on the IO
 * dispatcher and publishes them only if the attempt is still current. Failures other than
 * cancellation become a user notice. Cleanup always closes the submission and, for the current
 * attempt, clears the status reader and busy flag.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun CoroutineScope.readPayments(
    attempt: Int,
    activity: CardanoPreprodWalletActivity,
    submission: CardanoPreprodPaymentSubmission?,
    record: CardanoPreprodPaymentRecord?,
    journal: CardanoPreprodPaymentJournal,
    wallet: String,
    started: Long,
    selection: CardanoVaultIndex
) {
    try {
        val rows = withContext(Dispatchers.IO) {
            // The guard is rechecked around each stage, so a stale attempt aborts by throwing, and
            // the generic catch turns that into the notice.
            check(allowedForPayment(attempt, activity, record, started, selection))
            if (record != null) {
                checkNotNull(submission).reconcile(
                    record,
                ) { allowedForPayment(attempt, activity, record, started, selection) }
            }
            check(allowedForPayment(attempt, activity, record, started, selection))
            CardanoPreprodReceiptPresentation.recent(journal.recover(wallet), wallet).also {
                check(allowedForPayment(attempt, activity, record, started, selection))
            }
        }
        // Rechecked after leaving the IO context, since generation, foreground state or expiry may
        // have changed meanwhile.
        if (attempt == activity.generation && activity.foreground() && activity.environment.elapsed() < activity.expiresAt) {
            activity.paymentHistory = rows
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        if (attempt == activity.generation) activity.notice = "Payment activity is unavailable. Try checking later."
    } finally {
        submission?.close()
        if (attempt == activity.generation) {
            activity.statusReader = null
            activity.busy = false
        }
    }
}
