package com.renvotro.midnightmessenger.wallet

import android.app.Activity
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class CardanoWalletAccessActivity : Activity() {

    private suspend fun openReceiveAttempt(
        attempt: Int,
        review: CardanoVaultIndex,
        opened: CardanoLocalIdentity,
    ) {
        // Holds the session built on the IO thread until it is adopted, so the finally block can
        // close it after an early return or failure.
        var created: CardanoReceiveSession? = null
        try {
            val readyAddress = withContext(Dispatchers.IO) {
                val session = CardanoReceiveSession(store, review, opened, SystemClock.elapsedRealtime())
                created = session
                session.address(SystemClock.elapsedRealtime()) {
                    // The address lookup keeps going only while this attempt is current and the
                    // deadline has not passed.
                    attempt == generation && SystemClock.elapsedRealtime() < expiresAt
                }
            }
            // Only adopt the new session while this attempt is current and the wallet is still open.
            if (attempt != generation ||
                !foreground() ||
                SystemClock.elapsedRealtime() >= expiresAt
            ) return
            receiveSession?.close()
            receiveSession = created
            // Cleared after adoption so the finally block does not close the session now in use.
            created = null
            setReceiveAddress(readyAddress)
        } catch (_: Exception) {
            if (attempt == generation) {
                setMessage("Receiving address unavailable. Open your wallet again.")
            }
        } finally {
            created?.close()
            // Only the current attempt clears the busy flag, so a stale attempt cannot end a newer
            // attempt's busy state.
            if (attempt == generation) setBusy(false)
        }
    }

    private suspend fun savePaymentReviewAttempt(
        attempt: Int,
        review: CardanoVaultIndex,
        hash: String,
        quote: CardanoPaymentQuote,
    ) {
        try {
            withContext(Dispatchers.IO) {
                // Throws if a newer attempt started or the account is no longer selected; the
                // catch below then writes nothing.
                check(attempt == generation && store.isSelected(review))
                CardanoPaymentJournal(this@CardanoWalletAccessActivity).add(
                    PaymentRecord(
                        accountId = checkNotNull(review.id),
                        txHash = hash,
                        recipient = quote.recipient,
                        amountLovelace = quote.amount.toString(),
                        feeLovelace = quote.fee.toString(),
                        prepared = quote.checkedAt,
                    ),
                )
            }
            if (attempt != generation ||
                !foreground() ||
                SystemClock.elapsedRealtime() >= expiresAt
            ) return
            setPaymentHistory(true)
            loadPaymentHistory()
        } catch (error: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of showing the save-failure
            // notice.
            throw error
        } catch (_: Exception) {
            if (attempt == generation) {
                setPaymentNotice("Review could not be saved. Nothing was signed or sent.")
            }
        } finally {
            if (attempt == generation) setPaymentSaving(false)
        }
    }

    private suspend fun reportScanProgress(
        count: Int,
        activeJob: Job,
        attempt: Int,
        networkAttempt: Int,
        allowed: (Job, Int, CardanoWalletAccessActivity, Int) -> Boolean,
    ) {
        if (
            !allowed(
                activeJob,
                attempt,
                this,
                networkAttempt,
            ) || !foreground()
        ) return
        setScanProgress(count)
    }

    private class DiscoveryLookup(
        private val identity: CardanoLocalIdentity,
    ) : (Int, Int, Int) -> List<String> {
        override fun invoke(role: Int, from: Int, count: Int): List<String> =
            identity.discoveryAddresses(role, from, count)
    }

    /**
     * Binds the permission arguments into a no-argument predicate.
     */
    private class AllowedCheck(
        private val activeJob: Job,
        private val attempt: Int,
        private val activity: CardanoWalletAccessActivity,
        private val networkAttempt: Int,
        private val allowed: (Job, Int, CardanoWalletAccessActivity, Int) -> Boolean,
    ) : () -> Boolean {
        override fun invoke() = allowed(
            activeJob,
            attempt,
            activity,
            networkAttempt,
        )
    }
}
