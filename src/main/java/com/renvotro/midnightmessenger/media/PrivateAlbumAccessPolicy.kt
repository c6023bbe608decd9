/*
 * Decides whether a viewer may open protected album media by running checks in a fixed order and
 * returning the first failure: revocation, envelope consistency, mutual approval, adult proof,
 * photo verification, then the proof-based media check, whose result is mapped one-to-one. It also
 * keeps adult-private media out of public discovery, revokes envelopes by copying them, and counts
 * remaining views.
 */
package com.renvotro.midnightmessenger.media

object PrivateAlbumAccessPolicy {
    fun canAppearInPublicDiscovery(sensitivity: MediaSensitivity): Boolean =
        sensitivity != MediaSensitivity.ADULT_PRIVATE

    fun evaluate(
        envelope: ProtectedMediaEnvelope,
        policy: PrivateAlbumPolicy,
        proof: BoundProof,
        context: PrivateAlbumAccessContext,
    ): PrivateAlbumAccessDecision {
        if (envelope.state == ProtectedMediaState.REVOKED) return PrivateAlbumAccessDecision.REVOKED
        // An envelope fails if it names different media than the policy, has a blank payload id or
        // key commitment, or its metadata is not stripped.
        if (
            envelope.mediaId != policy.mediaPolicy.mediaId ||
            envelope.encryptedPayloadId.isBlank() ||
            envelope.contentKeyCommitment.isBlank() ||
            !envelope.metadataStripped
        ) {
            return PrivateAlbumAccessDecision.INVALID_ENVELOPE
        }
        if (policy.mutualApprovalRequired && !context.mutuallyApproved) {
            return PrivateAlbumAccessDecision.MUTUAL_APPROVAL_REQUIRED
        }
        // Adult-private media demands current adult proof and photo verification even when the
        // policy does not.
        if ((policy.privateAdultProofRequired || envelope.sensitivity == MediaSensitivity.ADULT_PRIVATE) &&
            !context.privateAdultProofCurrent
        ) {
            return PrivateAlbumAccessDecision.ADULT_PROOF_REQUIRED
        }
        if ((policy.photoVerificationRequired || envelope.sensitivity == MediaSensitivity.ADULT_PRIVATE) &&
            !context.photoVerificationCurrent
        ) {
            return PrivateAlbumAccessDecision.PHOTO_VERIFICATION_REQUIRED
        }
        return when (SelectiveMediaAccessPolicy.evaluate(policy.mediaPolicy, proof, context.proofContext)) {
            MediaAccessDecision.ALLOW -> PrivateAlbumAccessDecision.ALLOW
            MediaAccessDecision.EXPIRED -> PrivateAlbumAccessDecision.EXPIRED
            MediaAccessDecision.VIEW_LIMIT -> PrivateAlbumAccessDecision.VIEW_LIMIT
            MediaAccessDecision.WRONG_MEDIA -> PrivateAlbumAccessDecision.WRONG_MEDIA
            MediaAccessDecision.WRONG_AUDIENCE -> PrivateAlbumAccessDecision.WRONG_AUDIENCE
            MediaAccessDecision.STALE_PROOF -> PrivateAlbumAccessDecision.STALE_PROOF
            MediaAccessDecision.CRITERIA_NOT_MET -> PrivateAlbumAccessDecision.CRITERIA_NOT_MET
        }
    }

    fun revoke(envelope: ProtectedMediaEnvelope): ProtectedMediaEnvelope =
        envelope.copy(state = ProtectedMediaState.REVOKED)

    /**
     * A null maximum means unlimited and stays null; otherwise the result floors at zero, so 3
     * allowed with 5 done gives 0.
     */
    fun remainingViews(maximumViews: Int?, completedViews: Int): Int? =
        maximumViews?.let { (it - completedViews).coerceAtLeast(0) }
}
