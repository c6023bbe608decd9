/*
 * Carries one reviewed USDCx payment from fingerprint to network in a fixed order. prepare builds
 * the cipher and signing request once. authorize signs with the authenticated cipher and adds a
 * PaymentRecord to the journal. submit moves that record to SIGNED and hands the signed bytes to
 * CardanoPaymentSubmission. Each step first rechecks that the session is open, the same wallet is
 * still selected and the plan is still current. The signed bytes are shared between authorize,
 * submit and close under this object's lock, and close zeroes any bytes not yet sent.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher

/**
 * One reviewed USDCx payment of the selected wallet: prepares its fingerprint-bound signing
 * request, keeps the signed bytes after authorization and submits them at most once.
 */
class CardanoPaymentSession internal constructor(
    private val store: CardanoVaultStore,
    private val selected: CardanoVaultIndex,
    private val journal: CardanoPaymentJournal,
    val quote: CardanoPaymentQuote,
) : AutoCloseable {
    /**
     * A quote without a plan fails construction with IllegalStateException, so every later step
     * can rely on a plan.
     */
    private val plan = checkNotNull(quote.plan) { "Quote has no payment plan" }
    private val closed = AtomicBoolean(false)
    private val prepared = AtomicBoolean(false)
    private var record: PaymentRecord? = null
    private var signed: ByteArray? = null

    /**
     * closed is read first and last, so a close that lands while the selection or plan is being
     * checked still makes the answer false.
     */
    private fun current(allowed: () -> Boolean) =
        !closed.get() && allowed() && store.isSelected(selected) &&
            plan.current(System.currentTimeMillis()) && !closed.get()

    /** The cipher to authenticate, and the signing request it unlocks. Runs once per session. */
    fun prepare(started: Long): Pair<Cipher, CardanoPaymentAuthorization> {
        // The flag is set before the checks run and is never reset, so a second call fails even
        // when the first one threw.
        check(prepared.compareAndSet(false, true) && current { true })
        val envelope = store.readSelected(selected)
        try {
            val cipher = WalletVaultKey(CardanoVaultStore.keyAlias(checkNotNull(selected.id))).prepareOpen(envelope)
            return cipher to CardanoPaymentAuthorization(store, selected, cipher, envelope, plan, plan.reviewId(), started)
        } finally {
            // The sealed envelope is zeroed on both the return and the throw path, once the cipher
            // and request have been built from it.
            envelope.fill(0)
        }
    }

    /** Signs with the authorized cipher and saves the review; the signed bytes stay here. */
    fun authorize(
        request: CardanoPaymentAuthorization,
        cipher: Cipher,
        elapsed: Long,
        now: Long,
        allowed: () -> Boolean,
    ): PaymentRecord {
        var owned: ByteArray? = null
        try {
            // Checked before and after signing. If the session closed, the selection changed or
            // the plan expired while signing ran, the signature is dropped and the finally block
            // wipes it.
            check(current(allowed))
            owned = request.sign(cipher, elapsed, now)
            check(current(allowed))
            val reviewed = journal.add(
                PaymentRecord(
                    wallet = checkNotNull(selected.id),
                    hash = checkNotNull(quote.reviewHash),
                    recipient = quote.recipient,
                    amount = quote.amount.toString(),
                    fee = quote.fee.toString(),
                    reviewedAt = quote.checkedAt,
                ),
            )
            // Storing under the lock with a fresh closed check means a close that has already done
            // its wipe makes this throw, instead of leaving signed bytes that nothing will zero.
            synchronized(this) {
                check(!closed.get())
                record = reviewed
                signed = owned
            }
            // The session now owns the bytes; clearing the local keeps the finally block from
            // zeroing what signed holds.
            owned = null
            return reviewed
        } finally {
            owned?.fill(0)
            request.close()
        }
    }

    /** Sends the signed payment once; the journal records each stage before bytes leave. */
    fun submit(transport: CardanoPaymentTransport, now: Long, allowed: () -> Boolean): PaymentRecord {
        val submission = CardanoPaymentSubmission(journal, transport)
        var bytes: ByteArray? = null
        try {
            val reviewed = synchronized(this) {
                check(current(allowed))
                // Taking the bytes and clearing signed in one locked step makes a second submit
                // find null and fail, so the bytes go out at most once.
                bytes = checkNotNull(signed).also { signed = null }
                checkNotNull(record)
            }
            val ready = journal.move(reviewed, PaymentStage.SIGNED)
            return submission.submit(ready, checkNotNull(bytes), now) { current(allowed) }
        } finally {
            bytes?.fill(0)
            submission.close()
            // The session closes after any submit, successful or not, so it cannot be reused.
            close()
        }
    }

    override fun close() {
        // closed is set before the lock is taken. An authorize already inside its locked block
        // either finishes first and has its bytes wiped here, or sees closed and throws.
        closed.set(true)
        synchronized(this) {
            signed?.fill(0)
            signed = null
        }
    }

    override fun toString(): String = "CardanoPaymentSession(redacted)"
}
