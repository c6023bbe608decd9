/*
 * Immutable call snapshot read by PrivateCallPolicy; each participant must repeat its
 * sessionCommitment and expectedAudience.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Instant

data class PrivateCallSession(val sessionCommitment: String, val kind: PrivateCallKind, val state: PrivateCallState, val expectedAudience: String, val participants: List<CallParticipantAuthorization>, val createdAt: Instant, val endedAt: Instant? = null, val recordingRequested: Boolean = false, val recordingConsentCommitments: Set<String> = emptySet())
