/*
 * Records an owner's grant to one viewer: a visibility level, a validity window, an optional
 * revocation time and safety-zone masking, which is on by default.
 */
package com.renvotro.midnightmessenger.location

import java.time.Instant

data class LocationGrant(
    val ownerPersonaCommitment: ByteArray,
    val approvedViewerCommitment: ByteArray,
    val visibility: LocationVisibility,
    val createdAt: Instant,
    val expiresAt: Instant,
    val safetyZoneMaskingEnabled: Boolean = true,
    val revokedAt: Instant? = null
)
