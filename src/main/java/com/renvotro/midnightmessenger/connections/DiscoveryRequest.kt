/*
 * Flags describing a viewer's proofs, invite and block status for discovery.
 */
package com.renvotro.midnightmessenger.connections

data class DiscoveryRequest(
    val viewerProvesAdult: Boolean,
    val criteriaProofValid: Boolean,
    val validPrivateInvite: Boolean,
    val viewerBlocked: Boolean,
)
