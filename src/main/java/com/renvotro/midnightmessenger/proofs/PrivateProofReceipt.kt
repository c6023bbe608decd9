/*
 * Holds the record of one completed private proof: its quote and action, who paid, the user's dust
 * cost, network, transaction commitment and completion time.
 */
package com.renvotro.midnightmessenger.proofs

import com.renvotro.midnightmessenger.wallet.DustMicros
import com.renvotro.midnightmessenger.wallet.SelectivePrivacyAction
import com.renvotro.midnightmessenger.wallet.WalletNetwork
import java.time.Instant

data class PrivateProofReceipt(
    val receiptId: String,
    val quoteId: String,
    val action: SelectivePrivacyAction,
    val payer: ProofPayer,
    val userDustCost: DustMicros,
    val network: WalletNetwork,
    val transactionCommitment: ByteArray,
    val completedAt: Instant,
)
