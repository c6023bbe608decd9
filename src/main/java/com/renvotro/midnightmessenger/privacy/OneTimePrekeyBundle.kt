/*
 * Carries one device's identity, signed and one-time prekey commitments, a signature-validity
 * flag, an expiry and an optional consumption time, which defaults to null.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Instant

data class OneTimePrekeyBundle(
    val deviceId: String,
    val identityKeyCommitment: String,
    val signedPrekeyCommitment: String,
    val oneTimePrekeyCommitment: String,
    val signatureValid: Boolean,
    val consumedAt: Instant? = null,
    val expiresAt: Instant,
)
