/*
 * Outcome of a location access check: ALLOW or a single refusal reason.
 */
package com.renvotro.midnightmessenger.location

enum class LocationDecision {
    ALLOW,
    HIDDEN,
    BLOCKED,
    WRONG_VIEWER,
    EXPIRED,
    TOO_PRECISE,
    SAFETY_ZONE,
    STALE,
    BACKGROUND_DISABLED,
    INVALID_GRANT
}
