/*
 * Holds one payment as an immutable value whose constructor rejects malformed fields and whose
 * only way to move forward is transition(). Each call returns a validated copy with the next
 * stage, a revision one higher and a new confirmation depth. Confirmations stay zero until the
 * stage is OBSERVED.
 */
package com.renvotro.midnightmessenger.wallet

data class PaymentRecord(
    val wallet: String,
    val hash: String,
    val recipient: String,
    val amount: String,
    val fee: String,
    val reviewedAt: Long,
    val stage: PaymentStage = PaymentStage.REVIEWED,
    val revision: Long = 0,
    val confirmations: Long = 0
) {
    init {
        // Amount and fee must be 1 to 20 digits with no leading zero and no greater than
        // CardanoAmounts.MAX. The last two clauses make confirmations nonzero exactly when the
        // stage is OBSERVED, so OBSERVED with 0, or SIGNED with 3, throws.
        require(wallet.matches(Regex("[a-f0-9-]{36}")) && hash.matches(Regex("[a-f0-9]{64}")) &&
            WalletAddresses.valid("USDCx", recipient) &&
            listOf(amount, fee).all { it.matches(Regex("[1-9][0-9]{0,19}")) && it.toBigInteger() <= CardanoAmounts.MAX } &&
            reviewedAt > 0 && revision >= 0 && confirmations >= 0 &&
            (stage == PaymentStage.OBSERVED || confirmations == 0L) &&
            (stage != PaymentStage.OBSERVED || confirmations > 0)
        )
    }
    fun transition(next: PaymentStage, depth: Long = 0): PaymentRecord {
        // No step can skip a stage or go back to REVIEWED, SIGNED or SUBMITTING, while UNCERTAIN
        // and OBSERVED may repeat. A disallowed pair throws IllegalStateException.
        check((stage to next) in setOf(
            PaymentStage.REVIEWED to PaymentStage.SIGNED,
            PaymentStage.SIGNED to PaymentStage.SUBMITTING,
            PaymentStage.SUBMITTING to PaymentStage.UNCERTAIN,
            PaymentStage.SUBMITTING to PaymentStage.ACCEPTED,
            PaymentStage.UNCERTAIN to PaymentStage.UNCERTAIN,
            PaymentStage.UNCERTAIN to PaymentStage.OBSERVED,
            PaymentStage.ACCEPTED to PaymentStage.UNCERTAIN,
            PaymentStage.ACCEPTED to PaymentStage.OBSERVED,
            PaymentStage.OBSERVED to PaymentStage.UNCERTAIN,
            PaymentStage.OBSERVED to PaymentStage.OBSERVED
        )) { "Payment transition not allowed" }
        // copy reruns init, so depth must be above 0 for OBSERVED and 0 otherwise. For example,
        // ACCEPTED at revision 4 with transition(OBSERVED, 2) gives revision 5 and 2
        // confirmations.
        return copy(
            stage = next,
            revision = Math.addExact(revision, 1),
            confirmations = depth
        )
    }

    /**
     * Keeps the wallet, hash, recipient and amounts out of logs and string output.
     */
    override fun toString() = "PaymentRecord(redacted)"
}
