/*
 * Implements the approval flow's port for a biometric-gated preprod payment. prepare revalidates
 * the reviewed payment, reads the selected vault bytes, builds a cipher from them and starts a
 * payment session, then returns that session's request with the cipher as an Approval. authorize
 * and submit reuse the stored session, and submit uses a fresh transport. Each step rechecks that
 * the instance is open, that the caller still allows it and that the vault is still selected.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.crypto.Cipher

internal class CardanoPreprodBiometricPayment(
    private val store: CardanoPreprodVaultStore,
    private val selected: CardanoVaultIndex,
    private val journal: CardanoPreprodPaymentJournal,
    private val reader: CardanoPreprodAccountQuoteReader,
    private val review: CardanoPreprodReviewedPayment,
    private val identity: CardanoPreprodIdentity,
    private val clock: () -> Long,
    private val elapsed: () -> Long,
    private val transport: () -> CardanoPreprodPaymentTransport,
    private val prepareCipher: (ByteArray) -> Cipher = { wallets ->
        store.key(checkNotNull(selected.id)).prepareOpen(wallets)
    }
) : CardanoPreprodApprovalFlow.Port<CardanoPreprodBiometricPayment.Approval, CardanoPreprodPaymentRecord> {

    class Approval internal constructor(
        val cipher: Cipher,
        internal val request: CardanoPreprodPaymentAuthorization
    ) {
        override fun toString(): String = "PreprodBiometricApproval(redacted)"
    }

    private val closed = AtomicBoolean(false)
    private val used = AtomicBoolean(false)
    private val session = AtomicReference<CardanoPreprodPaymentSession?>(null)

    // Because the vault selection is checked here, switching vaults mid-flow makes every later
    // step fail.
    private fun current(allowed: () -> Boolean): Boolean = !closed.get() && allowed() && store.isSelected(selected) && !closed.get()

    override fun prepare(current: () -> Boolean): Approval {
        // An instance prepares only once, so a second prepare fails even after a failed first one.
        check(used.compareAndSet(false, true))
        var ceremony: CardanoPreprodPaymentSession? = null
        try {
            check(current(current))
            val reviewId = review.reviewId()
            val payment = try {
                reader.revalidatePayment(review, identity, reviewId) { current(current) }
            } finally {
                // The review id is zeroed and the reader closed whether revalidation succeeds or
                // throws.
                reviewId.fill(0)
                reader.close()
            }
            check(current(current))

            val wallets = store.readSelected(selected)
            try {
                val cipher = prepareCipher(wallets)
                ceremony = CardanoPreprodPaymentSession(store, selected, journal, payment, clock, elapsed)
                // Only one session may ever be stored, and this check throws if one already
                // exists.
                check(session.compareAndSet(null, ceremony))
                val request = ceremony.prepare(cipher, wallets) { current(current) }
                check(current(current))
                return Approval(cipher, request)
            } finally {
                // Wallet bytes are wiped on every exit, including after the Approval is returned.
                wallets.fill(0)
            }
        } catch (error: Throwable) {
            // The locally held session is closed here because it may not have reached the session
            // field.
            ceremony?.close()
            close()
            throw error
        }
    }

    override fun authorize(approval: Approval, current: () -> Boolean): CardanoPreprodPaymentRecord {
        check(current(current))
        val ceremony = checkNotNull(session.get())
        return ceremony.authorize(approval.request, approval.cipher) { current(current) }
    }

    override fun submit(current: () -> Boolean): CardanoPreprodPaymentRecord {
        check(current(current))
        val ceremony = checkNotNull(session.get())
        val client = transport()
        try {
            check(current(current))
            return ceremony.submit(client) { current(current) }
        } finally {
            client.close()
        }
    }

    override fun close() {
        // Setting closed first makes any current check still running in another step return false.
        closed.set(true)
        try {
            reader.close()
        } finally {
            session.getAndSet(null)?.close()
        }
    }

    override fun toString(): String = "CardanoPreprodBiometricPayment(redacted)"
}
