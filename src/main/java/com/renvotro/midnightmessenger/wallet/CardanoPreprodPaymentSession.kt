/*
 * Runs one test payment through prepare, authorize and submit, and each of these steps can succeed
 * at most once. prepare records the review in the journal and creates an authorization request.
 * authorize signs with that request, moves the journal to SIGNED and keeps the signed bytes.
 * submit takes those bytes and passes them to a submission, then closes the session. Every step
 * checks current before and after slow work. The signed bytes and signed record are guarded by
 * this object's lock, which close also takes before zeroing them.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher

internal class CardanoPreprodPaymentSession(
    private val store: CardanoPreprodVaultStore,
    private val selected: CardanoVaultIndex,
    private val journal: CardanoPreprodPaymentJournal,
    private val plan: CardanoPreprodAccountSigningPlan,
    private val clock: () -> Long,
    private val elapsed: () -> Long
) : AutoCloseable {
    /**
     * Each reviewId byte is masked to unsigned and written as two lowercase hex digits, so -1
     * becomes "ff". The record needs 64 digits here, which means 32 bytes.
     */
    private var record = CardanoPreprodPaymentRecord(
        wallet = checkNotNull(selected.id),
        hash = plan.reviewId().joinToString("") { "%02x".format(it.toInt().and(255)) },
        recipient = plan.recipient,
        amount = plan.amount.toString(),
        fee = plan.fee.toString(),
        reviewedAt = clock()
    )
    private var signed: ByteArray? = null
    private var signedRecord: CardanoPreprodPaymentRecord? = null
    private val closed = AtomicBoolean(false)
    private val prepared = AtomicBoolean(false)
    private val dispatched = AtomicBoolean(false)
    private val authorization = AtomicReference<CardanoPreprodPaymentAuthorization?>(null)
    private val submission = AtomicReference<CardanoPreprodPaymentSubmission?>(null)
    /**
     * closed is read both first and last, so a close that happens during the other checks still
     * makes this false.
     */
    private fun current(allowed: () -> Boolean) =
        !closed.get() && allowed() && store.isSelected(selected) && plan.current(clock()) && !closed.get()

    fun prepare(
        cipher: Cipher,
        envelope: ByteArray,
        allowed: () -> Boolean
    ): CardanoPreprodPaymentAuthorization {
        // The flag is set before the other checks, so a failed prepare cannot be retried.
        check(prepared.compareAndSet(false, true) && current(allowed))
        record = journal.beginReview(record)
        check(current(allowed))
        val request = CardanoPreprodPaymentAuthorization(
            store, selected, cipher, envelope, plan, plan.reviewId(), elapsed(), elapsed, clock
        )
        // On failure the request is detached only if it is still installed, and it is always
        // closed.
        try {
            check(authorization.compareAndSet(null, request))
            check(current(allowed)) { "Test payment closed" }
            return request
        } catch (throwable: Throwable) {
            authorization.compareAndSet(request, null)
            request.close()
            throw throwable
        }
    }

    fun authorize(
        request: CardanoPreprodPaymentAuthorization,
        cipher: Cipher,
        allowed: () -> Boolean
    ): CardanoPreprodPaymentRecord {
        var ownedSigned: ByteArray? = null
        try {
            // Taking the request out of the slot means one request can authorize only once. The
            // finally block closes it on every path.
            check(authorization.compareAndSet(request, null) && current(allowed))
            ownedSigned = request.sign(cipher) { current(allowed) }
            check(current(allowed))
            val signed = journal.move(record, PaymentStage.SIGNED)
            // Both fields are set together under the lock, after a last check, so close either
            // clears them or sees closed as set.
            synchronized(this) {
                check(current(allowed))
                signedRecord = signed
                this.signed = ownedSigned
            }
            // The bytes now belong to the field, and nulling the local stops the catch block from
            // zeroing them.
            ownedSigned = null
            return signed
        } catch (throwable: Throwable) {
            ownedSigned?.fill(0)
            throw throwable
        } finally {
            request.close()
        }
    }

    fun submit(
        transport: CardanoPreprodPaymentTransport,
        allowed: () -> Boolean
    ): CardanoPreprodPaymentRecord {
        val request = CardanoPreprodPaymentSubmission(journal, transport)
        var transaction: ByteArray? = null
        var ownedTransaction: ByteArray? = null
        try {
            check(dispatched.compareAndSet(false, true) && current(allowed))
            val ready = synchronized(this) {
                check(current(allowed))
                // The signed bytes move out of the field, so a second reader gets null. Both
                // locals point to the same array.
                transaction = checkNotNull(signed).also { signed = null }
                ownedTransaction = transaction
                checkNotNull(signedRecord)
            }
            check(submission.compareAndSet(null, request))
            return request.submit(ready, plan, checkNotNull(ownedTransaction), clock) {
                current(allowed)
            }
        } catch (throwable: Throwable) {
            transaction?.fill(0)
            throw throwable
        } finally {
            ownedTransaction?.fill(0)
            request.close()
            submission.compareAndSet(request, null)
            // The session closes after every submit attempt, whether it succeeds or fails.
            close()
        }
    }

    override fun close() {
        // Set first so that any current check still running fails from this point on.
        closed.set(true)
        authorization.getAndSet(null)?.close()
        submission.getAndSet(null)?.close()
        synchronized(this) {
            signed?.fill(0)
            signed = null
            signedRecord = null
        }
    }

    override fun toString() = "CardanoPreprodPaymentSession(redacted)"
}
