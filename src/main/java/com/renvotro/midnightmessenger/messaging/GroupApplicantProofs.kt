/*
 * Carries an applicant's proof flags, the proof's audience beside the expected audience, and the
 * proof's expiry time.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

data class GroupApplicantProofs(
    val verifiedHuman: Boolean,
    val governmentId: Boolean,
    val provesMinimumAge: Boolean,
    val provesRegion: Boolean,
    val provesMembership: Boolean,
    val proofAudience: String,
    val expectedAudience: String,
    val proofExpiresAt: Instant,
)
