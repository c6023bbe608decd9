/*
 * Records one participant's authorization for a private call: participant and session commitments,
 * audience, consented call kinds, proof and consent timestamps, and join, block and removal state.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Instant

data class CallParticipantAuthorization(
    val participantCommitment: String,
    val sessionCommitment: String,
    val audience: String,
    val consentedKinds: Set<PrivateCallKind>,
    val proofValidatedAt: Instant,
    val proofExpiresAt: Instant,
    val consentExpiresAt: Instant,
    val joinedByExplicitAction: Boolean,
    val blocked: Boolean = false,
    val removedAt: Instant? = null,
)
