/*
 * Pairs a completed receipt with the requester's display name and disclosure summary lines for
 * history.
 */
package com.renvotro.midnightmessenger.proofs

data class ProofReceiptHistoryItem(
    val receipt: PrivateProofReceipt,
    val requesterDisplayName: String,
    val disclosureSummary: List<String>,
)
