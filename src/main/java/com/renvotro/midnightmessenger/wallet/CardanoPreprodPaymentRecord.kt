/*
 * Holds one test payment's checked details and its stage, and rejects any value that breaks its
 * rules at construction time, including values built by copy. Stage changes go through transition,
 * which follows a fixed stage table and raises revision by one on each step. renewReview replaces
 * the review of a payment that is not yet submitted.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.UUID

data class CardanoPreprodPaymentRecord(
    val wallet: String,
    val hash: String,
    val recipient: String,
    val amount: String,
    val fee: String,
    val reviewedAt: Long,
    val stage: PaymentStage = PaymentStage.REVIEWED,
    val revision: Long = 0,
    val confirmations: Long = 0
) {
    init {
        // The wallet must parse as a UUID and equal its own canonical string, so an uppercase form
        // of a valid UUID is rejected.
        require(runCatching { UUID.fromString(wallet).toString() == wallet }.getOrDefault(false))
        require(Regex("[a-f0-9]{64}").matches(hash) && CardanoPreprod.keyAddress(recipient))
        listOf(amount, fee).forEach {
            // Each amount is a positive decimal with no leading zero, at most 20 digits, and no
            // more than CardanoAmounts.MAX; "0" and "007" fail.
            require(Regex("[1-9][0-9]{0,19}").matches(it) && it.toBigInteger() <= CardanoAmounts.MAX)
        }
        require(reviewedAt > 0 && revision >= 0 && confirmations >= 0)
        // Confirmations are above zero exactly when the stage is OBSERVED.
        require((stage == PaymentStage.OBSERVED) == (confirmations > 0))
    }

    /**
     * depth becomes the new confirmations, so it must be above zero for OBSERVED and zero
     * otherwise, or the copy fails in init. For example, ACCEPTED at revision 3 with OBSERVED and
     * depth 2 gives revision 4 and 2 confirmations.
     */
    fun transition(next: PaymentStage, depth: Long = 0): CardanoPreprodPaymentRecord {
        check(
            when (stage) {
                PaymentStage.REVIEWED -> next == PaymentStage.SIGNED
                PaymentStage.SIGNED -> next == PaymentStage.SUBMITTING
                PaymentStage.SUBMITTING -> next in setOf(PaymentStage.UNCERTAIN, PaymentStage.ACCEPTED)
                PaymentStage.UNCERTAIN,
                PaymentStage.ACCEPTED,
                PaymentStage.OBSERVED -> next in setOf(PaymentStage.UNCERTAIN, PaymentStage.OBSERVED)
            }
        ) { "Test payment transition not allowed" }
        return copy(
            stage = next,
            revision = Math.addExact(revision, 1),
            confirmations = depth
        )
    }

    /**
     * Allowed only before submission. It keeps the payment fields and requires a fresh,
     * non-earlier review. For example, SIGNED at revision 1 becomes REVIEWED at revision 2.
     */
    fun renewReview(requested: CardanoPreprodPaymentRecord): CardanoPreprodPaymentRecord {
        check(stage == PaymentStage.REVIEWED || stage == PaymentStage.SIGNED)
        require(
            requested.stage == PaymentStage.REVIEWED &&
                requested.revision == 0L &&
                requested.confirmations == 0L &&
                requested.wallet == wallet &&
                requested.hash == hash &&
                requested.recipient == recipient &&
                requested.amount == amount &&
                requested.fee == fee &&
                requested.reviewedAt >= reviewedAt
        )
        return requested.copy(revision = Math.addExact(revision, 1))
    }

    override fun toString() = "CardanoPreprodPaymentRecord(redacted)"
}
