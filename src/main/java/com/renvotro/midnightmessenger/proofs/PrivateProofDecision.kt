/*
 * Models the outcomes of a proof authorization. Only Ready holds an approved quote, which it
 * copies when built and lets be spent once through consumeFor.
 */
package com.renvotro.midnightmessenger.proofs

import com.renvotro.midnightmessenger.wallet.DustMicros
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

sealed interface PrivateProofDecision {
    class Ready internal constructor(
        val userCost: DustMicros,
        val approvalLabel: String,
        quote: PrivateProofQuote
    ) : PrivateProofDecision {
        // Freeze request material so later mutation of the original byte
        // array or summary list cannot change the approved quote.
        private val frozen = quote.copy(
            requestNonceCommitment = quote.requestNonceCommitment.copyOf(),
            disclosureSummary = quote.disclosureSummary.toList()
        )
        /**
         * This flag is set by the first consumeFor call even when the quote then fails to match,
         * so a Ready can be consumed at most once.
         */
        private val consumed = AtomicBoolean(false)

        /**
         * Returns true only on the first call, while the frozen quote is unexpired and equals the
         * caller's quote. The nonce is compared by content and then swapped into the copy, because
         * data-class equality compares ByteArray fields by reference.
         */
        internal fun consumeFor(quote: PrivateProofQuote, now: Instant): Boolean =
            consumed.compareAndSet(false, true) &&
                frozen.expiresAt.isAfter(now) &&
                frozen.requestNonceCommitment contentEquals quote.requestNonceCommitment &&
                frozen.copy(
                    requestNonceCommitment = quote.requestNonceCommitment
                ) == quote

        override fun toString(): String = "PrivateProofDecision.Ready(redacted)"
    }

    data class NeedsConsent(
        val disclosureSummary: List<String>
    ) : PrivateProofDecision

    data class NeedsBiometric(
        val reason: String
    ) : PrivateProofDecision

    data class Blocked(
        val reason: String
    ) : PrivateProofDecision
}
