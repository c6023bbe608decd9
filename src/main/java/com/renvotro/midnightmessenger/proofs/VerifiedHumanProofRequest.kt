/*
 * Input to proof creation: the verifier's domain, a nonce and the request time.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

data class VerifiedHumanProofRequest(
    val verifierDomain: String,
    val nonce: ByteArray,
    val requestedAt: Instant
)
