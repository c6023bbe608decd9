/*
 * Captures the map sharing state of a connection: whether it is connected, its authenticated
 * persona commitment, its approved recipients, whether safety zones and selective proofs are
 * ready, and an optional check time.
 */
package com.renvotro.midnightmessenger.location

import java.time.Instant

data class MapSharingConnection(
    val connected: Boolean,
    val authenticatedPersonaCommitment: String?,
    val approvedRecipients: List<ApprovedMapRecipient>,
    val safetyZonesReady: Boolean,
    val selectiveProofsReady: Boolean,
    val checkedAt: Instant? = null
) {
    companion object {
        /**
         * Shared disconnected value with no commitment, no recipients, nothing ready and checkedAt
         * left null.
         */
        val NOT_CONNECTED = MapSharingConnection(
            connected = false,
            authenticatedPersonaCommitment = null,
            approvedRecipients = emptyList(),
            safetyZonesReady = false,
            selectiveProofsReady = false
        )
    }
}
