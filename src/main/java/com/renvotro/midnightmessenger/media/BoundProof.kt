/*
 * Proof tied to one media id, verifier domain and nonce, with a validity window.
 */
package com.renvotro.midnightmessenger.media

import java.time.Instant

data class BoundProof(
    val mediaId: String,
    val verifierDomain: String,
    val nonce: ByteArray,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val satisfiedCriteria: Set<Int>,
)
