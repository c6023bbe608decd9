/*
 * Decides whether a private call may go ahead by running ordered checks over a session and its
 * participants at a given instant. The first check that fails supplies the returned reason, and
 * ALLOW comes only when all pass. removeParticipant and endImmediately return changed copies,
 * which evaluate later reports as REMOVED or SESSION_ENDED.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Duration
import java.time.Instant

object PrivateCallPolicy {
    val proofRefreshWindow: Duration = Duration.ofMinutes(5)

    /**
     * Order matters: a session that has ended and also has a blocked participant reports
     * SESSION_ENDED.
     */
    fun evaluate(session: PrivateCallSession, now: Instant): PrivateCallDecision = when {
        session.state == PrivateCallState.ENDED || session.endedAt != null -> PrivateCallDecision.SESSION_ENDED
        session.sessionCommitment.isBlank() || now < session.createdAt -> PrivateCallDecision.SESSION_BINDING_INVALID
        session.expectedAudience.isBlank() -> PrivateCallDecision.WRONG_AUDIENCE
        // Commitments must be non-blank and distinct, so VOICE with three participants and
        // GROUP_VIDEO with one both fail here.
        session.participants.any { it.participantCommitment.isBlank() } || session.participants.map { it.participantCommitment }.toSet().size != session.participants.size || (session.kind != PrivateCallKind.GROUP_VIDEO && session.participants.size != 2) || session.participants.size < 2 -> PrivateCallDecision.PARTICIPANT_COUNT_INVALID
        session.participants.any { it.sessionCommitment != session.sessionCommitment } -> PrivateCallDecision.SESSION_BINDING_INVALID
        session.participants.any { it.audience != session.expectedAudience } -> PrivateCallDecision.WRONG_AUDIENCE
        session.participants.any { it.blocked } -> PrivateCallDecision.BLOCKED
        session.participants.any { it.removedAt != null } -> PrivateCallDecision.REMOVED
        session.participants.any { !it.joinedByExplicitAction } -> PrivateCallDecision.EXPLICIT_JOIN_REQUIRED
        session.participants.any { session.kind !in it.consentedKinds } -> PrivateCallDecision.CAPABILITY_CONSENT_REQUIRED
        // A proof must be unexpired and validated within the refresh window.
        session.participants.any { now >= it.proofExpiresAt || now < it.proofValidatedAt || now >= it.proofValidatedAt.plus(proofRefreshWindow) } -> PrivateCallDecision.PROOF_REFRESH_REQUIRED
        session.participants.any { now >= it.consentExpiresAt } -> PrivateCallDecision.CONSENT_EXPIRED
        // Uses set equality, so every participant must consent and no extra commitment may appear:
        // participants {a,b} with consents {a,b,c} fail.
        session.recordingRequested && session.recordingConsentCommitments != session.participants.map { it.participantCommitment }.toSet() -> PrivateCallDecision.RECORDING_CONSENT_REQUIRED
        else -> PrivateCallDecision.ALLOW
    }

    /**
     * Keeps the removed participant in the list so evaluate returns REMOVED; an unknown commitment
     * gives back an equal copy.
     */
    fun removeParticipant(session: PrivateCallSession, participantCommitment: String, now: Instant): PrivateCallSession =
        session.copy(participants = session.participants.map { if (it.participantCommitment == participantCommitment) it.copy(removedAt = now) else it })

    fun endImmediately(session: PrivateCallSession, now: Instant): PrivateCallSession =
        session.copy(state = PrivateCallState.ENDED, endedAt = now)
}
