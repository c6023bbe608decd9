/*
 * Outcome of a media access check: ALLOW, or one of six named reasons for refusing.
 */
package com.renvotro.midnightmessenger.media

enum class MediaAccessDecision {
    ALLOW,
    EXPIRED,
    VIEW_LIMIT,
    WRONG_MEDIA,
    WRONG_AUDIENCE,
    STALE_PROOF,
    CRITERIA_NOT_MET,
}
