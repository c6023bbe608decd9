/*
 * Builds a reviewed Cardano Preprod payment and later turns it into a signing plan. prepare copies
 * the caller's inputs and address window, runs CardanoPreprodAccountSigning.prepare to obtain a
 * review id and fee, and stores them with the copies. unsignedQuote summarises that stored state.
 * revalidate may be called once: it checks fresh chain data against the stored copies, rebuilds
 * the plan and accepts it only if its review id equals the stored one.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger
import java.security.MessageDigest

class CardanoPreprodReviewedPayment private constructor(
    private val account: String,
    private val recipient: String,
    private val amount: BigInteger,
    private val inputs: List<CardanoInput>,
    private val parameters: CardanoParameters,
    private val window: List<String>,
    private val hash: ByteArray,
    val fee: BigInteger,
) {
    /**
     * Set at the start of revalidate, before any check, so a failed attempt also uses up the
     * single revalidation.
     */
    private var consumed = false

    /**
     * Returns a copy so callers cannot alter the hash that revalidate compares against.
     */
    fun reviewId(): ByteArray = hash.copyOf()

    fun unsignedQuote(): CardanoPreprodQuote =
        CardanoPreprodQuote(
            recipient = recipient,
            amount = amount,
            fee = fee,
            change = inputs.fold(BigInteger.ZERO) { total, input -> total + input.lovelace } - amount - fee,
            inputCount = inputs.size,
            assetCount = inputs.flatMap { it.assets.keys }.distinct().size,
            checkedAt = parameters.observedAt,
        )

    internal fun accountWindow(): List<String> = window.toList()
    internal val destination: String get() = recipient
    internal val value: BigInteger get() = amount

    // A reviewed payment can be revalidated only once.
    @Synchronized
    fun revalidate(
        freshInputs: List<CardanoInput>,
        freshParameters: CardanoParameters,
        identity: CardanoPreprodIdentity,
        reviewedHash: ByteArray,
        now: Long,
        allowed: () -> Boolean,
    ): CardanoPreprodAccountSigningPlan {
        check(!consumed)
        consumed = true
        // allowed is polled here, for each input and after the plan is built; false at any point
        // throws IllegalStateException.
        check(allowed())
        require(MessageDigest.isEqual(hash, reviewedHash))
        parameters.validate(now)
        freshParameters.validate(now)
        require(freshParameters.slot >= parameters.slot)
        // With a reviewed slot of 1000, fresh slots 1000 through 1899 pass.
        require(freshParameters.slot < parameters.slot + 900)
        val fresh = freshInputs.map { it.copy(assets = it.assets.toMap()) }
        require(fresh.size in 1..100)
        // Rejects a fresh list naming the same txHash and index pair twice.
        require(fresh.map { it.txHash to it.index }.distinct().size == fresh.size)
        inputs.forEach { original ->
            check(allowed())
            // Each reviewed input must match exactly one fresh entry by txHash and index, and
            // equal it, assets included.
            require(fresh.singleOrNull { it.txHash == original.txHash && it.index == original.index } == original)
        }
        // Fresh parameters are used except slot and observedAt, which are pinned to the reviewed
        // values.
        val plan = CardanoPreprodAccountSigning.prepare(
            account,
            recipient,
            amount,
            inputs,
            freshParameters.copy(slot = parameters.slot, observedAt = parameters.observedAt),
            now,
            window,
            identity,
            allowed,
        )
        // A differing id means the payment must be prepared and reviewed again.
        require(MessageDigest.isEqual(hash, plan.reviewId())) { "Payment changed; review again" }
        check(allowed())
        return plan
    }

    override fun toString(): String = "CardanoPreprodReviewedPayment(redacted)"

    companion object {
        fun prepare(
            account: String,
            recipient: String,
            amount: BigInteger,
            inputs: List<CardanoInput>,
            parameters: CardanoParameters,
            now: Long,
            ownerWindow: List<String>,
            identity: CardanoPreprodIdentity,
            allowed: () -> Boolean,
        ): CardanoPreprodReviewedPayment {
            require(inputs.size in 1..100)
            require(ownerWindow.size in 80..400)
            // Copies the inputs with their own asset maps, and copies the window, so later edits
            // to the caller's collections cannot change what was reviewed.
            val sealedInputs = inputs.map { it.copy(assets = it.assets.toMap()) }
            val sealedWindow = ownerWindow.toList()
            val plan = CardanoPreprodAccountSigning.prepare(
                account,
                recipient,
                amount,
                sealedInputs,
                parameters,
                now,
                sealedWindow,
                identity,
                allowed,
            )
            // Only the plan's review id and fee are kept; revalidate rebuilds the plan.
            return CardanoPreprodReviewedPayment(
                account,
                recipient,
                amount,
                sealedInputs,
                parameters,
                sealedWindow,
                plan.reviewId(),
                plan.fee,
            )
        }
    }
}
