/*
 * Submits or reconciles one signed Cardano preprod payment, checking the journal record against
 * the signing plan and moving it through journal stages around a single transport call. Each
 * instance permits one submit or reconcile, guarded by `used`, and always closes the transport
 * afterwards. The caller's `allowed` gate, closure and plan expiry are rechecked before and after
 * every transport step.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.atomic.AtomicBoolean

class CardanoPreprodPaymentSubmission(
    private val journal: CardanoPreprodPaymentJournal,
    private val transport: CardanoPreprodPaymentTransport,
) : AutoCloseable {
    private val used = AtomicBoolean()
    private val closed = AtomicBoolean()
    /**
     * Checking `closed` on both sides of `allowed()` means a close during the callback still
     * counts as not current.
     */
    private fun current(allowed: () -> Boolean) = !closed.get() && allowed() && !closed.get()
    /**
     * The compare-and-set makes close idempotent, so the transport is closed once even if close is
     * called again.
     */
    override fun close() { if (closed.compareAndSet(false, true)) transport.close() }
    fun submit(
        record: CardanoPreprodPaymentRecord,
        plan: CardanoPreprodAccountSigningPlan,
        signed: ByteArray,
        clock: () -> Long,
        allowed: () -> Boolean,
    ): CardanoPreprodPaymentRecord = try {
        check(used.compareAndSet(false, true) && current(allowed))
        require(record.stage == PaymentStage.SIGNED && plan.current(clock()))
        // The record hash must be the lowercase hex of the review id, so byte -1 becomes "ff"
        // through `and 255`.
        require(record.hash == plan.reviewId().joinToString("") { "%02x".format(it.toInt() and 255) })
        require(
            record.recipient == plan.recipient &&
                record.amount == plan.amount.toString() &&
                record.fee == plan.fee.toString(),
        )
        require(signed.size in 1..16_384)
        // Working on a private copy keeps caller changes out between validation and sending, and
        // the finally block zeroes it.
        val immutable = signed.copyOf()
        try {
            plan.validateSigned(immutable)
            fun permitted() = current(allowed) && plan.current(clock()) && !closed.get()
            check(permitted())
            // SUBMITTING is journaled before the transport call, so failures from here map to
            // UNCERTAIN; earlier failures propagate with the record unchanged.
            val submitting = journal.move(record, PaymentStage.SUBMITTING)
            try {
                check(permitted())
                val acknowledged = transport.submit(immutable) { permitted() }
                check(permitted() && acknowledged == record.hash)
                journal.move(submitting, PaymentStage.ACCEPTED)
            } catch (_: Exception) {
                // Once submission has started, any failure leaves the outcome unknown.
                journal.move(submitting, PaymentStage.UNCERTAIN)
            }
        } finally {
            immutable.fill(0)
        }
    } finally { close() }
    fun reconcile(
        record: CardanoPreprodPaymentRecord,
        allowed: () -> Boolean,
    ): CardanoPreprodPaymentRecord = try {
        check(used.compareAndSet(false, true) && current(allowed))
        require(
            record.stage in
                setOf(PaymentStage.UNCERTAIN, PaymentStage.ACCEPTED, PaymentStage.OBSERVED),
        )
        // Exactly one journal entry may carry this hash, and it must equal the given record;
        // duplicates or a stale copy fail.
        check(
            journal.list(record.wallet)
                .filter { it.hash == record.hash }
                .singleOrNull() == record,
        )
        val status = transport.status(record.hash) { current(allowed) }
        check(current(allowed))
        val observation = CardanoPaymentSubmission.confirmations(status, record.hash)
        // A positive confirmation count gives OBSERVED; zero or less gives UNCERTAIN, even for a
        // record that was ACCEPTED.
        journal.move(
            record,
            if (observation > 0L) PaymentStage.OBSERVED else PaymentStage.UNCERTAIN,
            observation,
        )
    } finally { close() }
}
