/*
 * Decides from a request, a connection snapshot and the current time whether a map share may
 * start, and returns the decision for the first check that fails. The checks run in a fixed order:
 * connection, identity, request validity, hidden visibility, recipient list, approval freshness,
 * each recipient's approval, then safety zones and proofs. Only a request that passes every check
 * gets READY_FOR_TRANSPORT.
 */
package com.renvotro.midnightmessenger.location

import java.time.Duration
import java.time.Instant

object MapShareActivationPolicy {

    fun evaluate(
        request: MapSharingRequest,
        connection: MapSharingConnection,
        now: Instant,
    ): MapShareStartDecision {
        if (!connection.connected) return MapShareStartDecision.NOT_CONNECTED
        // Blank commitments are rejected before the comparison, so two blank values can never
        // count as a match.
        if (
            request.personaCommitment.isBlank() ||
            request.personaCommitment != connection.authenticatedPersonaCommitment
        ) {
            return MapShareStartDecision.IDENTITY_NEEDED
        }
        // A request is invalid if it is dated after now, is more than one minute old, or has a
        // radius outside 100 to 10,000 feet inclusive, so 50 feet fails.
        if (
            request.requestedAt > now ||
            Duration.between(request.requestedAt, now) > Duration.ofMinutes(1) ||
            request.rules.safetyRadiusFeet !in 100..10_000 ||
            request.rules.visibility == LocationVisibility.LIVE_POINT
        ) {
            return MapShareStartDecision.INVALID_REQUEST
        }
        if (request.rules.visibility == LocationVisibility.NONE) {
            return MapShareStartDecision.HIDDEN
        }
        if (request.recipientIds.isEmpty() || request.recipientIds.any { it.isBlank() }) {
            return MapShareStartDecision.CHOOSE_PEOPLE
        }

        // A missing approval check, one dated after now, or one more than 30 seconds old means
        // approvals must be checked again.
        val checkedAt = connection.checkedAt ?: return MapShareStartDecision.APPROVAL_NEEDED
        if (checkedAt > now || Duration.between(checkedAt, now) > Duration.ofSeconds(30)) {
            return MapShareStartDecision.APPROVAL_NEEDED
        }
        // Each approval must last at least until the share ends, so ONE_HOUR needs approvals valid
        // until now plus 3600 seconds.
        val shareEnds = now.plusSeconds(request.rules.duration.minutes * 60)
        request.recipientIds.forEach { recipientId ->
            val matches = connection.approvedRecipients.filter { it.opaqueId == recipientId }
            // Both zero matches and duplicate entries for one recipient id count as unapproved.
            if (matches.size != 1) return MapShareStartDecision.APPROVAL_NEEDED
            val recipient = matches.single()
            if (recipient.blocked) return MapShareStartDecision.BLOCKED
            if (
                recipient.ownerPersonaCommitment != request.personaCommitment ||
                recipient.approvedVisibility != request.rules.visibility ||
                recipient.approvalExpiresAt < shareEnds
            ) {
                return MapShareStartDecision.APPROVAL_NEEDED
            }
        }
        // Safety zones and proof readiness are checked only after every recipient passes.
        if (!connection.safetyZonesReady) return MapShareStartDecision.SAFETY_SETUP_NEEDED
        if (!connection.selectiveProofsReady) return MapShareStartDecision.PRIVATE_PROOF_NEEDED
        return MapShareStartDecision.READY_FOR_TRANSPORT
    }
}
