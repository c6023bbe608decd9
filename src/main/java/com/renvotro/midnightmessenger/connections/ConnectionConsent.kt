/*
 * Consent between a persona and one approved peer for listed capabilities, with expiry and
 * optional revocation.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Instant

data class ConnectionConsent(
    val personaCommitment: ByteArray,
    val approvedPeerCommitment: ByteArray,
    val capabilities: Set<ConnectionCapability>,
    val expiresAt: Instant,
    val revokedAt: Instant? = null,
)
