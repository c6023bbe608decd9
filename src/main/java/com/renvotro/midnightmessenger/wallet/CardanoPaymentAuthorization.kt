/*
 * Permits one signing of a reviewed transfer plan. sign proceeds only with the same Cipher
 * instance, only within 60_000 of started, only while the plan's review id equals the reviewed
 * hash, and only while the stored selected envelope is unchanged. sign always closes the object,
 * which zeroes the copied envelope and hash.
 */
package com.renvotro.midnightmessenger.wallet

import java.security.MessageDigest

import javax.crypto.Cipher

class CardanoPaymentAuthorization internal constructor(
    private val store: CardanoVaultStore,
    private val selected: CardanoVaultIndex,
    private val cipher: Cipher,
    envelope: ByteArray,
    private val plan: CardanoTransferPlan,
    reviewedHash: ByteArray,
    private val started: Long,
) : AutoCloseable {
    private val encrypted = envelope.copyOf()
    private val review = reviewedHash.copyOf()
    private var closed = false

    @Synchronized
    fun sign(
        authorized: Cipher,
        elapsed: Long,
        now: Long,
    ): ByteArray {
        check(!closed)
        var signed: ByteArray? = null
        try {
            check(authorized === cipher)
            // With started at 1_000, an elapsed of 61_001 gives 60_001 and fails; an elapsed below
            // started also fails.
            check(elapsed - started in 0..60_000)
            check(MessageDigest.isEqual(review, plan.reviewId()))
            val current = store.readSelected(selected)
            try {
                check(MessageDigest.isEqual(current, encrypted))
            } finally {
                current.fill(0)
            }
            signed = plan.sign(WalletVaultEnvelope.open(cipher, encrypted), review, now)
            // Checked again after signing; if the selection changed in the meantime, the finally
            // block wipes the signed bytes.
            check(store.isSelected(selected))
            val output = signed!!
            signed = null
            return output
        } finally {
            // Wipe the signed bytes if they are not handed out.
            signed?.fill(0)
            close()
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        encrypted.fill(0)
        review.fill(0)
    }

    override fun toString(): String = "CardanoPaymentAuthorization(redacted)"
}
