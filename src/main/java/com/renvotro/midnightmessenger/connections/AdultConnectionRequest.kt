/*
 * Holds everything AdultConnectionPolicy.evaluate reads, including the current time as now, so the
 * decision depends on this value alone. The proximity fields matter only for proximity requests.
 */
package com.renvotro.midnightmessenger.connections

import java.time.Instant

data class AdultConnectionRequest(
    val capability: ConnectionCapability,
    val requesterConsent: ConnectionConsent,
    val recipientConsent: ConnectionConsent,
    val requesterAdultProof: AdultProof,
    val recipientAdultProof: AdultProof,
    val expectedAudience: String,
    val expectedNonce: ByteArray,
    val now: Instant,
    val eitherUserBlocked: Boolean,
    val proximityProof: ProximityProof? = null,
    val expectedProximitySessionId: String? = null
)
