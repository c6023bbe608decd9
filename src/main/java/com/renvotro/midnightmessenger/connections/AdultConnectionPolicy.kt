/*
 * Decides whether two adults may connect for one capability. It checks blocking, then age proofs,
 * then proof audience, then consent lifetime, then mutual approval, then mutual capability. The
 * first failing check sets the result, so a blocked pair gets BLOCKED even when its proofs are
 * also missing. Proximity is examined last, and only for PROXIMITY_WITHIN_1000_FEET.
 */
package com.renvotro.midnightmessenger.connections

object AdultConnectionPolicy {
    fun evaluate(request: AdultConnectionRequest): ConnectionDecision = when {
        request.eitherUserBlocked -> ConnectionDecision.BLOCKED
        !request.requesterAdultProof.provesAgeAtLeast18 ||
            !request.recipientAdultProof.provesAgeAtLeast18 ->
            ConnectionDecision.ADULT_PROOF_REQUIRED
        !validAudience(request.requesterAdultProof, request) ||
            !validAudience(request.recipientAdultProof, request) ->
            ConnectionDecision.WRONG_AUDIENCE
        // Revoked and expired consents both yield CONSENT_EXPIRED. Expiry is exclusive, so consent
        // whose expiresAt equals now is already expired.
        request.requesterConsent.revokedAt != null ||
            request.recipientConsent.revokedAt != null ||
            request.now >= request.requesterConsent.expiresAt ||
            request.now >= request.recipientConsent.expiresAt ->
            ConnectionDecision.CONSENT_EXPIRED
        // Approval is cross-checked: each side's approved peer must equal the other side's persona
        // commitment, compared by byte content.
        !request.requesterConsent.approvedPeerCommitment
            .contentEquals(request.recipientConsent.personaCommitment) ||
            !request.recipientConsent.approvedPeerCommitment
                .contentEquals(request.requesterConsent.personaCommitment) ->
            ConnectionDecision.NOT_MUTUALLY_APPROVED
        request.capability !in request.requesterConsent.capabilities ||
            request.capability !in request.recipientConsent.capabilities ->
            ConnectionDecision.CAPABILITY_NOT_MUTUAL
        request.capability == ConnectionCapability.PROXIMITY_WITHIN_1000_FEET ->
            evaluateProximity(request)
        else -> ConnectionDecision.ALLOW
    }

    /**
     * A proof must match both the expected audience and the nonce. It expires at expiresAt
     * exactly.
     */
    private fun validAudience(proof: AdultProof, request: AdultConnectionRequest): Boolean =
        proof.audience == request.expectedAudience &&
            proof.nonce.contentEquals(request.expectedNonce) &&
            request.now < proof.expiresAt

    private fun evaluateProximity(request: AdultConnectionRequest): ConnectionDecision {
        val proof = request.proximityProof ?: return ConnectionDecision.PROXIMITY_PROOF_REQUIRED
        // The window is half-open: now equal to issuedAt passes, but now equal to expiresAt is
        // STALE_PROXIMITY.
        if (proof.sessionId != request.expectedProximitySessionId ||
            request.now !in proof.issuedAt..<proof.expiresAt
        ) {
            return ConnectionDecision.STALE_PROXIMITY
        }
        return if (proof.provesWithin1000Feet) {
            ConnectionDecision.ALLOW
        } else {
            ConnectionDecision.PROXIMITY_TOO_FAR
        }
    }
}
