/*
 * Maps payment stages to receipt status text and to whether a check is offered, and selects a
 * wallet's ten newest payment records.
 */
package com.renvotro.midnightmessenger.wallet

object CardanoPreprodReceiptPresentation {
    fun label(stage: PaymentStage): String = when (stage) {
        PaymentStage.REVIEWED, PaymentStage.SIGNED -> "Not submitted"
        PaymentStage.SUBMITTING, PaymentStage.UNCERTAIN -> "Needs checking"
        PaymentStage.ACCEPTED -> "Submitted"
        PaymentStage.OBSERVED -> "Confirmed"
    }

    fun canCheck(stage: PaymentStage): Boolean =
        stage in setOf(PaymentStage.UNCERTAIN, PaymentStage.ACCEPTED, PaymentStage.OBSERVED)

    fun recent(
        records: List<CardanoPreprodPaymentRecord>,
        wallet: String,
    ): List<CardanoPreprodPaymentRecord> =
        records.filter { it.wallet == wallet }
            .sortedWith(compareByDescending<CardanoPreprodPaymentRecord> { it.reviewedAt }.thenBy(CardanoPreprodPaymentRecord::hash))
            .take(10)
}
