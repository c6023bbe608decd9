/*
 * Holds one recipient's approved visibility, its expiry instant and a blocked flag, which defaults
 * to false.
 */
package com.renvotro.midnightmessenger.location

import java.time.Instant

data class ApprovedMapRecipient(
    val opaqueId: String,
    val ownerPersonaCommitment: String,
    val approvedVisibility: LocationVisibility,
    val approvalExpiresAt: Instant,
    val blocked: Boolean = false
)
