/*
 * What a verified-human proof reveals: the flag, issuer, assurance, expiry, nonce and proof bytes,
 * but no subject commitment.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

data class VerifiedHumanDisclosure(
    val verifiedHuman: Boolean,
    val issuerId: IssuerId,
    val issuerCategory: IssuerCategory,
    val assuranceLevel: AssuranceLevel,
    val expiresAt: Instant,
    val requestNonce: ByteArray,
    val zeroKnowledgeProof: ByteArray
)
