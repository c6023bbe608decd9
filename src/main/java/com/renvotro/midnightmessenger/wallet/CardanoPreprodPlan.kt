package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

/**
 * A not-yet-signed test-ADA plan wrapping a [CardanoTransferPlan]. Exposes only
 * the review values and a sign call that requires a [VaultSecret]; the value
 * redacts itself in [toString].
 */
class CardanoPreprodPlan(private val plan: CardanoTransferPlan) {

    // Review values the screen shows.
    val networkLabel: String get() = "Cardano Preprod · test funds"
    /**
     * Each getter reads the wrapped plan on every access. Nothing is cached here.
     */
    val amount: BigInteger get() = plan.amount
    val fee: BigInteger get() = plan.fee
    val changeAda: BigInteger get() = plan.changeAda

    /** Signed transaction size in bytes, as reported by the wrapped plan. */
    val signedBytes: Int get() = plan.signedBytes

    fun reviewId(): ByteArray = plan.reviewId()

    /** Unsigned tx bytes — inspectable without the keys. */
    fun unsignedBytes(): ByteArray = plan.unsignedBytes()

    /**
     * Signs the planned transaction against the reviewed hash.
     */
    fun sign(secret: VaultSecret, reviewedHash: ByteArray, now: Long): ByteArray =
        plan.sign(secret, reviewedHash, now)

    /**
     * Fixed text, so printing or logging the plan reveals none of its values.
     */
    override fun toString(): String = "CardanoPreprodPlan(redacted)"
}
