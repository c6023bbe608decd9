/*
 * Wraps a transfer plan and the expected signer credentials, passing figures, review id, unsigned
 * bytes, freshness and signing through to the plan. validateSigned accepts a signed transaction
 * only when three checks hold. Its size must match the plan, and every vkey witness must verify
 * over the review id. The witness key hashes must equal the expected credentials exactly. Putting
 * those witnesses back on the unsigned transaction must also rebuild the signed bytes.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.Blake2bUtil
import com.bloxbean.cardano.client.crypto.api.impl.EdDSASigningProvider
import com.bloxbean.cardano.client.transaction.spec.Transaction
import com.bloxbean.cardano.client.transaction.spec.TransactionWitnessSet
import java.math.BigInteger
import java.security.MessageDigest

class CardanoPreprodAccountSigningPlan internal constructor(
    plan: CardanoTransferPlan,
    credentials: List<String>,
) {
    private val plan = plan
    /**
     * Copied so that later changes to the caller's list cannot alter what validateSigned expects.
     */
    private val expectedCredentials = credentials.toList()
    val recipient: String get() = plan.recipient
    val amount: BigInteger get() = plan.amount
    val fee: BigInteger get() = plan.fee
    val signedBytes: Int get() = plan.signedBytes
    val witnessCount: Int get() = plan.witnessCount
    fun reviewId(): ByteArray = plan.reviewId()
    fun unsignedBytes(): ByteArray = plan.unsignedBytes()
    fun current(now: Long): Boolean = plan.current(now)
    fun validateSigned(bytes: ByteArray) {
        // The size check runs before any parsing, bounding the input to the planned size and at
        // most 16384 bytes.
        require(bytes.size == signedBytes && bytes.size in 1..16_384)
        val witnesses = Transaction.deserialize(bytes).witnessSet.vkeyWitnesses
        require(witnesses.size == expectedCredentials.size)
        // Each witness must sign the review id; its key hash (blake2b-224, hex) is the credential.
        val credentials = witnesses.map {
            require(it.vkey.size == 32 && it.signature.size == 64)
            check(EdDSASigningProvider().verify(it.signature, reviewId(), it.vkey))
            Blake2bUtil.blake2bHash224(it.vkey).joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
        }
        // Rejects duplicate, missing or extra signers; for example, two witnesses from one key
        // fail the distinct check even though the count matched.
        check(credentials.distinct().size == credentials.size && credentials.toSet() == expectedCredentials.toSet())
        val rebuilt = Transaction.deserialize(unsignedBytes())
        rebuilt.witnessSet = TransactionWitnessSet.builder().vkeyWitnesses(witnesses).build()
        // Any change outside the witness set, such as in the body, makes the rebuilt bytes differ;
        // isEqual compares them in constant time.
        check(MessageDigest.isEqual(rebuilt.serialize(), bytes))
    }
    fun sign(secret: VaultSecret, reviewedHash: ByteArray, now: Long, allowed: () -> Boolean): ByteArray =
        plan.sign(secret, reviewedHash, now, allowed)
    override fun toString() = "CardanoPreprodAccountSigningPlan(redacted)"
}
