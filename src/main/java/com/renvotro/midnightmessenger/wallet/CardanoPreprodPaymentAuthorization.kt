/*
 * Holds a single-use authorization to sign one Cardano preprod payment plan with a given cipher.
 * sign checks that cipher identity, compares the reviewed hash with the plan's review id, and
 * confirms the stored vault envelope still equals the copy taken at construction. It then opens
 * the envelope and lets the plan sign, re-checking signCurrent before, during and after. Success
 * and failure both close the object, which zeroes the copied envelope and review hash.
 */
package com.renvotro.midnightmessenger.wallet

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher

internal class CardanoPreprodPaymentAuthorization(
    private val store: CardanoPreprodVaultStore,
    private val selected: CardanoVaultIndex,
    private val cipher: Cipher,
    envelope: ByteArray,
    private val plan: CardanoPreprodAccountSigningPlan,
    reviewedHash: ByteArray,
    private val started: Long,
    private val elapsed: () -> Long,
    private val clock: () -> Long,
) : AutoCloseable {
    private var consumed = false
    private val encrypted = envelope.copyOf().also(WalletVaultEnvelope::validate)
    private val review = reviewedHash.copyOf()
    private val closed = AtomicBoolean()

    @Synchronized
    fun sign(authorized: Cipher, allowed: () -> Boolean): ByteArray {
        // An authorization can only be used once.
        check(!consumed)
        // Set before any check, so a failed attempt also uses up the authorization.
        consumed = true
        var signed: ByteArray? = null
        try {
            check(authorized === cipher && signCurrent(allowed))
            check(MessageDigest.isEqual(review, plan.reviewId()))
            val stored = store.readSelected(selected)
            try {
                check(MessageDigest.isEqual(stored, encrypted))
            } finally {
                stored.fill(0)
            }
            check(signCurrent(allowed))
            signed = plan.sign(WalletVaultEnvelope.open(cipher, encrypted), review, clock()) { signCurrent(allowed) }
            check(signCurrent(allowed))
            close()
            return signed
        } catch (error: Throwable) {
            signed?.fill(0)
            close()
            throw error
        }
    }

    private fun signCurrent(allowed: () -> Boolean): Boolean {
        // The bound on started keeps started + 60_000 from overflowing; elapsed must then fall
        // within 60,000 of started, so started 1_000 allows 1_000 through 61_000.
        return !closed.get() && allowed() && started in 0..Long.MAX_VALUE - 60_000 &&
            elapsed() in started..started + 60_000 && plan.current(clock()) &&
            store.isSelected(selected) && !closed.get()
    }

    override fun close() {
        closed.set(true)
        // The flag is set outside the lock so checks already running inside sign start failing at
        // once; zeroing waits for sign to release the lock.
        synchronized(this) { closeHeldMaterial() }
    }

    override fun toString(): String = "CardanoPreprodPaymentAuthorization(redacted)"

    private fun closeHeldMaterial() {
        encrypted.fill(0)
        review.fill(0)
    }
}
