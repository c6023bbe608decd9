/*
 * Holds a proximity claim tied to a session and its validity window.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Instant

data class ProximityProof(
    val provesWithin1000Feet: Boolean,
    val sessionId: String,
    val issuedAt: Instant,
    val expiresAt: Instant
)
