/*
 * Closed set of credential states: Active carries issuer and expiry, Expired its lapse time, and
 * NotVerified and Revoked carry nothing.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

sealed interface VerifiedHumanStatus {
    data object NotVerified : VerifiedHumanStatus
    data class Active(val issuerId: IssuerId, val expiresAt: Instant) : VerifiedHumanStatus
    data class Expired(val expiredAt: Instant) : VerifiedHumanStatus
    data object Revoked : VerifiedHumanStatus
}
