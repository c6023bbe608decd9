/*
 * One received proof request: its requester, priced quote, arrival time and stored status.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

data class ProofRequestInboxItem(
    val requestId: String,
    val requester: ProofRequester,
    val quote: PrivateProofQuote,
    val receivedAt: Instant,
    val status: ProofRequestStatus,
)
