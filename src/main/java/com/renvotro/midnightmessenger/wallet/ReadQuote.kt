/*
 * Reads a fee quote for a reviewed test payment off the main thread and publishes it as
 * paymentReview, or sets a notice explaining the failure. A generation number guards each update,
 * so an older request never overwrites a newer one's state.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CardanoPreprodWalletActivity.evaluateReviewedPayment(
    generation: Int,
    reader: CardanoPreprodAccountQuoteReader,
    current: CardanoPreprodIdentity,
    review: CardanoVaultIndex,
    request: CardanoQuoteRequest,
    started: Long,
) {
    try {
        val payment = withContext(Dispatchers.IO) {
            readQuoteValue(current, review, this@evaluateReviewedPayment, reader, request, generation, started)
        }
        // Drops the result silently if a newer request started or the screen left the foreground
        // meanwhile.
        if (generation != this@evaluateReviewedPayment.generation || !foreground()) return
        if (environment.elapsed() >= expiresAt) return
        paymentReview = payment
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (generation == this@evaluateReviewedPayment.generation) {
            // Any exception other than CardanoPreprodQuoteUnavailable gives a null reason and the
            // generic message.
            val message = when ((error as? CardanoPreprodQuoteUnavailable)?.reason) {
                null -> "Could not review this test payment. Check the amount or try again when connected. Nothing was sent."
                CardanoPreprodQuoteFailure.UNINDEXED -> "This test account could not be fully checked. A fee review is unavailable."
                CardanoPreprodQuoteFailure.INSUFFICIENT_ADA -> "This test account does not have enough test ADA for that amount."
                CardanoPreprodQuoteFailure.UNSUPPORTED_OUTPUT -> "This test account contains an output this build cannot spend."
                CardanoPreprodQuoteFailure.UNSUPPORTED_PROTOCOL -> "The test network needs a compatibility update before fee reviews can continue."
            }
            notice = message
        }
    } finally {
        reader.close()
        // The reader is closed in every case, but the shared fields are cleared only for the
        // current generation, so a newer request's reader and busy flag stay untouched.
        if (generation == this@evaluateReviewedPayment.generation) {
            quoteReader = null
            busy = false
        }
    }
}
