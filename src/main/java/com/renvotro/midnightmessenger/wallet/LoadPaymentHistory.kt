/*
 * Loads one page of saved payment records for the selected vault on the IO dispatcher, first
 * recovering any pending journal entries. The page and notice are published only if the history
 * request and generation both still match, the vault is still selected, and the activity is in the
 * foreground and not expired. A failure sets the error state instead.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun loadPaymentHistory(
    historyAttempt: Int,
    activity: CardanoWalletAccessActivity,
    attempt: Int,
    outcome: String?,
    review: CardanoVaultIndex,
    filter: CardanoHistoryFilter,
    page: Int
) {
    try {
        val historyPage = withContext(Dispatchers.IO) {
            check(activity.store.isSelected(review))
            val journal = CardanoPaymentJournal(activity)
            journal.recoverPending(requireNotNull(review.id))
            // Stops before paging if the coroutine was cancelled during recovery.
            ensureActive()
            journal.page(requireNotNull(review.id), filter, page)
        }
        // Selection is checked again because it may have changed while the page was being read.
        val stillChosen = withContext(Dispatchers.IO) { activity.store.isSelected(review) }
        if (
            historyAttempt == activity.historyRequest &&
            attempt == activity.generation &&
            stillChosen &&
            activity.foreground() &&
            SystemClock.elapsedRealtime() < activity.expiresAt
        ) {
            activity.paymentRecords = historyPage
            activity.paymentNotice = outcome
        }
    } catch (exc: CancellationException) {
        throw exc
    } catch (_: Exception) {
        if (historyAttempt == activity.historyRequest && attempt == activity.generation) {
            activity.historyError = true
            activity.paymentRecords = null
            activity.paymentNotice = "Saved reviews could not be opened. No records were replaced."
        }
    } finally {
        if (historyAttempt == activity.historyRequest && attempt == activity.generation) {
            activity.historyLoading = false
        }
    }
}
