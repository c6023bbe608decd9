/*
 * Decides media access by running checks in a fixed order and returning the first one that fails,
 * else ALLOW.
 */
package com.renvotro.midnightmessenger.media

object SelectiveMediaAccessPolicy {
    fun evaluate(
        policy: SelectiveMediaPolicy,
        proof: BoundProof,
        context: MediaAccessContext,
    ): MediaAccessDecision = when {
        // Expiry is inclusive: when now equals expiresAt the result is EXPIRED.
        policy.expiresAt != null && context.now >= policy.expiresAt -> MediaAccessDecision.EXPIRED
        policy.maximumViews != null && context.completedViews >= policy.maximumViews ->
            MediaAccessDecision.VIEW_LIMIT
        proof.mediaId != policy.mediaId -> MediaAccessDecision.WRONG_MEDIA
        proof.verifierDomain != context.expectedVerifierDomain ||
            !proof.nonce.contentEquals(context.expectedNonce) -> MediaAccessDecision.WRONG_AUDIENCE
        context.now < proof.issuedAt || context.now >= proof.expiresAt -> MediaAccessDecision.STALE_PROOF
        // The proof must cover exactly every criterion index: three criteria need {0, 1, 2}, and
        // no criteria need an empty set.
        proof.satisfiedCriteria != policy.criteria.indices.toSet() ->
            MediaAccessDecision.CRITERIA_NOT_MET
        else -> MediaAccessDecision.ALLOW
    }
}
