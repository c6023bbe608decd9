/*
 * Timer state: expiry, grace period, the trusted contact ids it covers, and whether emergency
 * location is preauthorized.
 */
package com.renvotro.midnightmessenger.safety

import java.time.Duration
import java.time.Instant

data class SafetyTimer(
    val expiresAt: Instant,
    val gracePeriod: Duration,
    val trustedContactIds: Set<String>,
    val emergencyLocationPreauthorized: Boolean
)
