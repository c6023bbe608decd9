/*
 * Holds one unsigned Cardano transaction and turns it, at most once, into a signed transaction
 * with vkey witnesses derived from a vault secret. The constructor keeps a private copy of the
 * bytes and computes a Blake2b-256 hash over the body bytes only, which serves as both the review
 * id and the message that is signed. `init` validates the signer list. `sign` checks, in order,
 * the one-shot flag, the `allowed` callback, the expiry window and the reviewed hash. It then
 * derives and verifies one witness per signer, attaches them, confirms that the body is unchanged
 * and that the final size is exact, and closes the secret on every path.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.Blake2bUtil
import com.bloxbean.cardano.client.crypto.api.impl.EdDSASigningProvider
import com.bloxbean.cardano.client.transaction.spec.Transaction
import com.bloxbean.cardano.client.transaction.spec.TransactionWitnessSet
import com.bloxbean.cardano.client.transaction.spec.VkeyWitness
import java.math.BigInteger
import java.security.MessageDigest

/**
 * One reviewed, unsigned transaction. The instance can be used for a single signing request only.
 */
class CardanoTransferPlan internal constructor(
    unsigned: ByteArray,
    val account: String,
    val recipient: String,
    val amount: BigInteger,
    val fee: BigInteger,
    val recipientAda: BigInteger,
    val changeAda: BigInteger,
    private val expiresAt: Long,
    val signedBytes: Int,
    signers: List<CardanoPaymentSigner> = listOf(CardanoPaymentSigner(0, 0, CardanoTransactions.credential(account))),
) {
    /**
     * Copied so that later changes to the caller's array cannot alter what gets hashed and signed.
     */
    private val encoded = unsigned.copyOf()
    /**
     * Witnesses are outside the body bytes, so attaching them never changes this hash.
     */
    private val hash = Blake2bUtil.blake2bHash256(
        CardanoTransactions.bodyBytes(Transaction.deserialize(encoded)),
    )
    private val signingPaths = signers.toList()
    private var consumed = false
    val witnessCount: Int get() = signingPaths.size
    val selectedInputCount: Int get() = Transaction.deserialize(encoded).body.inputs.size

    init {
        // Allows 1 to 40 signers with distinct credentials, each on a payment path accepted by the
        // policy and written as 56 lowercase hex characters (a 28-byte Blake2b-224 digest).
        require(signingPaths.size in 1..40)
        require(signingPaths.map { it.credential }.distinct().size == signingPaths.size)
        require(signingPaths.all {
            CardanoAccountPolicy.paymentPath(it.role, it.index) &&
                it.credential.matches(Regex("[0-9a-f]{56}"))
        })
    }

    /**
     * True only within the last 120000 ms up to `expiresAt` inclusive, the same bounds `sign`
     * enforces; with `expiresAt` = 1000000, `now` must be in 880000..1000000.
     */
    fun current(now: Long) = now <= expiresAt && expiresAt - 120_000 <= now
    fun reviewId() = hash.copyOf()
    internal fun unsignedBytes() = encoded.copyOf()

    @Synchronized
    fun sign(
        secret: VaultSecret,
        reviewedHash: ByteArray,
        now: Long,
        allowed: () -> Boolean = { true },
    ): ByteArray = try {
        check(!consumed)
        // Set before any other check, so even a rejected attempt uses up the plan.
        consumed = true
        // `allowed` is polled again between steps so that signing can be stopped partway through.
        check(allowed())
        if (now < expiresAt - 120_000 || now > expiresAt ||
            !MessageDigest.isEqual(reviewedHash, hash)
        ) throw IllegalArgumentException("Review expired or changed")
        val tx = Transaction.deserialize(encoded)
        secret.consume { entropy ->
            val witnesses = signingPaths.map { signer ->
                check(allowed())
                // Each signer gets its own `VaultSecret` wrapping a fresh copy of the entropy.
                CardanoKeyOperations.paymentWitness(
                    VaultSecret(entropy.copyOf()), hash, signer.role, signer.index,
                ).use { witness ->
                    check(allowed())
                    // Recomputes the credential in the same lowercase-hex form that `init`
                    // requires, so a wrong role or index is caught here.
                    val credential = Blake2bUtil.blake2bHash224(witness.publicKey)
                        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
                    require(credential == signer.credential) { "Wrong signing account or path" }
                    check(
                        EdDSASigningProvider().verify(
                            witness.signature,
                            hash,
                            witness.publicKey,
                        ),
                    )
                    // Copies are taken before `use` closes the witness.
                    VkeyWitness(witness.publicKey.copyOf(), witness.signature.copyOf())
                }
            }
            tx.witnessSet = TransactionWitnessSet.builder().vkeyWitnesses(witnesses).build()
            // Confirms that setting the witness set left the serialized body identical to the
            // reviewed one.
            check(
                MessageDigest.isEqual(
                    CardanoTransactions.bodyBytes(tx),
                    CardanoTransactions.bodyBytes(Transaction.deserialize(encoded)),
                ),
            )
            // The signed byte count must equal exactly the `signedBytes` value given at
            // construction.
            tx.serialize().also { check(it.size == signedBytes); check(allowed()) }
        }
    } finally {
        // Runs on success and on every failed check or exception.
        secret.close()
    }

    override fun toString() = "CardanoTransferPlan(redacted)"
}
