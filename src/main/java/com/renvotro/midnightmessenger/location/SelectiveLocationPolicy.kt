/*
 * Decides whether a viewer may see an owner's shared location by running a LocationAccessRequest
 * through an ordered chain of conditions. The first true condition picks the LocationDecision:
 * blocking first, then grant validity, hiding, viewer match, expiry, precision, safety-zone
 * masking, background limits and freshness. Only live-point requests reach the last three.
 */
package com.renvotro.midnightmessenger.location

import java.time.Duration

object SelectiveLocationPolicy {
    /**
     * Grants spanning more than eight hours are rejected as INVALID_GRANT.
     */
    private val maximumSharingSession = Duration.ofHours(8)
    private val maximumLivePointAge = Duration.ofSeconds(30)

    fun evaluate(request: LocationAccessRequest): LocationDecision = when {
        request.eitherUserBlocked -> LocationDecision.BLOCKED
        // A grant is malformed if either commitment is empty, it starts after now, it ends at or
        // before it starts, or it spans over eight hours.
        request.grant.ownerPersonaCommitment.isEmpty() ||
            request.grant.approvedViewerCommitment.isEmpty() ||
            request.grant.createdAt > request.now ||
            request.grant.expiresAt <= request.grant.createdAt ||
            Duration.between(request.grant.createdAt, request.grant.expiresAt) > maximumSharingSession -> LocationDecision.INVALID_GRANT

        // Hiding is checked before the viewer match, so a NONE grant reports HIDDEN even to the
        // wrong viewer.
        request.grant.visibility == LocationVisibility.NONE ||
            request.requestedView is SharedLocationView.Hidden -> LocationDecision.HIDDEN

        // Commitments are compared by byte content, not array identity.
        !request.grant.approvedViewerCommitment.contentEquals(request.viewerCommitment) -> LocationDecision.WRONG_VIEWER
        // Access ends at exactly expiresAt, not one instant later.
        request.grant.revokedAt != null || request.now >= request.grant.expiresAt -> LocationDecision.EXPIRED
        !viewMatchesGrant(request.grant.visibility, request.requestedView) -> LocationDecision.TOO_PRECISE
        // Masking wins over the background and freshness checks below.
        request.requestedView is SharedLocationView.EncryptedLivePoint &&
            request.grant.safetyZoneMaskingEnabled &&
            request.ownerInsideSafetyZone -> LocationDecision.SAFETY_ZONE

        // With the owner's app in the background, a live point needs both the persistent indicator
        // and background permission.
        request.requestedView is SharedLocationView.EncryptedLivePoint &&
            !request.ownerAppInForeground &&
            (!request.persistentLiveIndicatorActive || !request.backgroundPermissionGranted) -> LocationDecision.BACKGROUND_DISABLED

        // A point captured 31 seconds before now is STALE; exactly 30 seconds passes, because the
        // comparison is strictly greater.
        request.requestedView is SharedLocationView.EncryptedLivePoint &&
            (request.grant.createdAt > request.now ||
                request.requestedView.capturedAt > request.now ||
                request.requestedView.ciphertext.isEmpty() ||
                Duration.between(request.grant.createdAt, request.grant.expiresAt) > maximumSharingSession ||
                Duration.between(request.requestedView.capturedAt, request.now) > maximumLivePointAge) -> LocationDecision.STALE
        else -> LocationDecision.ALLOW
    }

    /**
     * Each visibility accepts exactly one view type, so a REGION grant refuses StateOnly as well
     * as live points.
     */
    private fun viewMatchesGrant(visibility: LocationVisibility, view: SharedLocationView): Boolean = when (visibility) {
        LocationVisibility.NONE -> view is SharedLocationView.Hidden
        LocationVisibility.STATE -> view is SharedLocationView.StateOnly
        LocationVisibility.REGION -> view is SharedLocationView.RegionOnly
        LocationVisibility.APPROXIMATE_DISTANCE -> view is SharedLocationView.ApproximateDistance
        LocationVisibility.LIVE_POINT -> view is SharedLocationView.EncryptedLivePoint
    }
}
