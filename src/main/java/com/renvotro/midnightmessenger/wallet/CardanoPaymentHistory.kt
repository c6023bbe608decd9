/*
 * Filters, orders and labels payment records for a history view. includes maps each stage to the
 * ALL, ATTENTION or REVIEWS filter, and rows applies it to one wallet's records. status and
 * canCheck give each record's display text and check eligibility.
 */
package com.renvotro.midnightmessenger.wallet

object CardanoPaymentHistory {
    const val PAGE_SIZE = 10

    fun includes(
        stage: PaymentStage,
        filter: CardanoHistoryFilter,
    ): Boolean = when (filter) {
        CardanoHistoryFilter.ALL -> true
        CardanoHistoryFilter.ATTENTION ->
            stage == PaymentStage.SUBMITTING ||
                stage == PaymentStage.UNCERTAIN ||
                stage == PaymentStage.ACCEPTED
        CardanoHistoryFilter.REVIEWS -> stage == PaymentStage.REVIEWED || stage == PaymentStage.SIGNED
    }

    fun rows(
        records: List<PaymentRecord>,
        filter: CardanoHistoryFilter,
    ): List<PaymentRecord> {
        // Input must hold at most 10_000 records, all from one wallet, with no repeated hash.
        require(records.size <= 10_000)
        require(records.map(PaymentRecord::wallet).distinct().size <= 1)
        require(records.map { it.wallet to it.hash }.distinct().size == records.size)
        // Newest reviewedAt comes first, and equal times are ordered by hash, so the result is
        // deterministic.
        return records
            .filter { includes(it.stage, filter) }
            .sortedWith(compareByDescending(PaymentRecord::reviewedAt).thenBy(PaymentRecord::hash))
    }

    fun status(record: PaymentRecord): String = when (record.stage) {
        PaymentStage.REVIEWED -> "Review · Not sent"
        PaymentStage.SIGNED -> "Signed locally · Not sent"
        PaymentStage.SUBMITTING,
        PaymentStage.UNCERTAIN,
        -> "Outcome unknown · Do not resend"
        PaymentStage.ACCEPTED -> "Provider accepted · Not confirmed"
        PaymentStage.OBSERVED -> "Saved report · ${record.confirmations} block confirmations"
    }
    /**
     * SUBMITTING is excluded, so a record that is still submitting needs attention but cannot be
     * checked.
     */
    fun canCheck(record: PaymentRecord): Boolean =
        record.stage in setOf(
            PaymentStage.UNCERTAIN,
            PaymentStage.ACCEPTED,
            PaymentStage.OBSERVED,
        )

    fun needsAttention(record: PaymentRecord): Boolean =
        includes(record.stage, CardanoHistoryFilter.ATTENTION)
}
