/*
 * Outcomes of an album access check: ALLOW, or the first reason access was refused, including the
 * proof-check results.
 */
package com.renvotro.midnightmessenger.media

enum class PrivateAlbumAccessDecision {
    ALLOW,
    REVOKED,
    INVALID_ENVELOPE,
    MUTUAL_APPROVAL_REQUIRED,
    ADULT_PROOF_REQUIRED,
    PHOTO_VERIFICATION_REQUIRED,
    EXPIRED,
    VIEW_LIMIT,
    WRONG_MEDIA,
    WRONG_AUDIENCE,
    STALE_PROOF,
    CRITERIA_NOT_MET,
}
