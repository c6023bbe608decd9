/*
 * Runs one signed payment through the journal. submit checks the signed transaction against the
 * stored record, journals SUBMITTING, sends it, and ends in ACCEPTED or UNCERTAIN. reconcile reads
 * the transport status and journals OBSERVED or UNCERTAIN with a confirmation count. Each instance
 * serves one call, and close together with the allowed callback gates every step.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.Blake2bUtil
import com.bloxbean.cardano.client.transaction.spec.Transaction
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

class CardanoPaymentSubmission(
    private val journal: CardanoPaymentJournal,
    private val transport: CardanoPaymentTransport,
) : AutoCloseable {
    /**
     * Makes the instance single-use, so a second submit or reconcile fails its check.
     */
    private val used = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    override fun close() {
        closed.set(true)
        transport.close()
    }

    fun submit(
        record: PaymentRecord,
        signed: ByteArray,
        now: Long,
        allowed: () -> Boolean,
    ): PaymentRecord {
        check(used.compareAndSet(false, true))
        check(!closed.get() && allowed())
        require(record.stage == PaymentStage.SIGNED)
        // The review must not be later than now and at most 120_000 units earlier: reviewedAt
        // 1_000 allows now from 1_000 through 121_000.
        require(now >= record.reviewedAt && now - record.reviewedAt <= 120_000)
        require(signed.size in 1..16_384)
        // The copy is zeroed in finally, whether the checks pass or not.
        val private = signed.copyOf()
        try {
            val transaction = Transaction.deserialize(private)
            val witnesses = transaction.witnessSet.vkeyWitnesses
            check(witnesses.isNotEmpty())
            // Lowercase two-digit hex of the Blake2b-256 body hash, the same form as record.hash.
            val expected = Blake2bUtil.blake2bHash256(
                CardanoTransactions.bodyBytes(transaction),
            ).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            check(expected == record.hash)
            check(transaction.body.fee == record.fee.toBigInteger())
            check(transaction.body.outputs.size == 2)
            val output = transaction.body.outputs.first()
            check(output.address == record.recipient)
            // Each asset becomes policyId plus asset-name hex, paired with its amount; the list
            // must equal exactly one fixed entry carrying record.amount.
            val transferred = output.value.multiAssets.flatMap { policy ->
                policy.assets.map {
                    policy.policyId +
                        it.nameAsHex.removePrefix("0x") to it.value
                }
            }
            check(
                transferred ==
                    listOf("1f3aec8bfe7ea4fe14c5f121e2a92e301afe414147860d557cac7e345553444378" to record.amount.toBigInteger()),
            )
            check(!closed.get() && allowed())
            val submitting = journal.move(record, PaymentStage.SUBMITTING)
            try {
                check(!closed.get() && allowed())
                val submitted = transport.submit(private) { !closed.get() && allowed() }
                check(!closed.get() && allowed() && submitted == record.hash)
                return journal.move(submitting, PaymentStage.ACCEPTED)
            } catch (_: Exception) {
                return journal.move(submitting, PaymentStage.UNCERTAIN)
            }
        } finally {
            private.fill(0)
        }
    }

    fun reconcile(
        record: PaymentRecord,
        allowed: () -> Boolean,
    ): PaymentRecord {
        check(used.compareAndSet(false, true))
        check(!closed.get() && allowed())
        require(
            record.stage == PaymentStage.UNCERTAIN ||
                record.stage == PaymentStage.ACCEPTED ||
                record.stage == PaymentStage.OBSERVED,
        )
        val status = transport.status(record.hash) { !closed.get() && allowed() }
        check(!closed.get() && allowed())
        val confirmations = confirmations(status, record.hash)
        // Zero confirmations, including an absent entry, yields UNCERTAIN.
        return journal.move(
            record,
            if (confirmations > 0) PaymentStage.OBSERVED else PaymentStage.UNCERTAIN,
            confirmations,
        )
    }

    companion object {
        /**
         * Parses a status reply holding zero or one entry for hash. No entry or a null
         * num_confirmations gives 0; otherwise the value must be an integer in 0..100_000_000, and
         * anything else fails require.
         */
        fun confirmations(json: String, hash: String): Long {
            require(hash.matches(Regex("[a-f0-9]{64}")))
            require(json.length <= 4_096)
            val array = JSONArray(json)
            require(array.length() <= 1)
            if (array.length() == 0) return 0
            val item = array.getJSONObject(0)
            require(item.getString("tx_hash") == hash)
            require(item.has("num_confirmations"))
            if (item.isNull("num_confirmations")) return 0
            val value = item.get("num_confirmations")
            require(value is Int || value is Long)
            return (value as Number).toLong().also { require(it in 0..100_000_000L) }
        }
    }
}
