/*
 * Carries one sharing request: persona commitment, recipients, rules and request time.
 */
package com.renvotro.midnightmessenger.location

import java.time.Instant

data class MapSharingRequest(
    val personaCommitment: String,
    val recipientIds: Set<String>,
    val rules: MapShareRules,
    val requestedAt: Instant,
)
