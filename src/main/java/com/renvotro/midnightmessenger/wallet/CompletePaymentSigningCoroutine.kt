/*
 * Signs a payment off the main thread through session.authorize. After signing it switches the
 * activity to payment history, or it posts a notice if signing failed. Every activity update
 * checks that attempt still equals activity.generation, so a stale run cannot change a newer
 * attempt's state.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock

import java.util.concurrent.CancellationException

import javax.crypto.Cipher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CompletePaymentSigningCoroutine(
    private val attempt: Int,
    private val activity: CardanoWalletAccessActivity,
    private val sendReview: CardanoPaymentQuote,
    private val request: CardanoPaymentAuthorization,
    private val session: CardanoPaymentSession,
    private val cipher: Cipher
) {
    suspend operator fun invoke() {
        var complete = false
        try {
            withContext(Dispatchers.IO) {
                session.authorize(
                    request,
                    cipher,
                    SystemClock.elapsedRealtime(),
                    System.currentTimeMillis()
                ) {
                    // This lambda goes to authorize. It is true only while this attempt is current
                    // and elapsedRealtime is before expiresAt.
                    attempt == activity.generation &&
                        SystemClock.elapsedRealtime() < activity.expiresAt
                }
            }
            // This is checked again after the IO work, because a newer attempt, leaving the
            // foreground or expiry can happen while signing runs.
            if (
                attempt == activity.generation &&
                activity.foreground() &&
                SystemClock.elapsedRealtime() < activity.expiresAt
            ) {
                activity.quoteResult = null
                activity.paymentHistory = true
                activity.loadPaymentHistory()
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so it is not reported as a signing failure.
            throw failure
        } catch (_: Exception) {
            if (attempt == activity.generation) {
                activity.paymentNotice =
                    "Local signing could not finish. No payment was submitted. Prepare a fresh review."
            }
        } finally {
            // The request is closed on every exit path.
            request.close()
            if (!complete) session.close()
            // Only the current attempt resets busy, so a stale finish cannot clear a newer
            // attempt's flag.
            if (attempt == activity.generation) {
                if (!complete) activity.paymentSession = null
                activity.busy = false
            }
        }
    }
}
