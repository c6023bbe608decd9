/*
 * Shows what one claim would disclose, with its attestation, expiry time and dust estimate.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

data class SelectiveClaimPreview(
    val claimLabel: String,
    val disclosedStatement: String,
    val attestation: ClaimAttestation,
    val expiresAt: Instant,
    val estimatedDust: DustEstimate,
)
