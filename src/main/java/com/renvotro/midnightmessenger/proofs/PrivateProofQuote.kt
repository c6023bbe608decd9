/*
 * Holds a priced proof request that PrivateProofAuthorizationEngine checks and
 * PrivateProofDecision.Ready copies.
 */
package com.renvotro.midnightmessenger.proofs

import com.renvotro.midnightmessenger.wallet.DustMicros
import com.renvotro.midnightmessenger.wallet.SelectivePrivacyAction
import com.renvotro.midnightmessenger.wallet.WalletNetwork
import java.time.Instant

/**
 * The generated equals compares requestNonceCommitment by reference, so two quotes with separate
 * but identical arrays are unequal.
 */
data class PrivateProofQuote(
    val quoteId: String,
    val action: SelectivePrivacyAction,
    val purpose: ProofPurpose,
    val payer: ProofPayer,
    val dustCost: DustMicros,
    val recognizedContract: Boolean,
    val network: WalletNetwork,
    val expiresAt: Instant,
    val requestNonceCommitment: ByteArray,
    val disclosureSummary: List<String>
)
