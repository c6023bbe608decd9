/*
 * Outcomes of a connection check: either ALLOW or one specific reason for refusal.
 */
package com.renvotro.midnightmessenger.connections

enum class ConnectionDecision {
    ALLOW,
    BLOCKED,
    ADULT_PROOF_REQUIRED,
    WRONG_AUDIENCE,
    NOT_MUTUALLY_APPROVED,
    CAPABILITY_NOT_MUTUAL,
    CONSENT_EXPIRED,
    PROXIMITY_PROOF_REQUIRED,
    PROXIMITY_TOO_FAR,
    STALE_PROXIMITY,
}
