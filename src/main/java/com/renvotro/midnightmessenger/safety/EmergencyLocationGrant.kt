/*
 * Location grant for one trusted contact with an expiry, whose maximum duration defaults to one
 * hour.
 */
package com.renvotro.midnightmessenger.safety

import java.time.Duration
import java.time.Instant

data class EmergencyLocationGrant(
    val trustedContactId: String,
    val maximumDuration: Duration = Duration.ofHours(1),
    val expiresAt: Instant
)
