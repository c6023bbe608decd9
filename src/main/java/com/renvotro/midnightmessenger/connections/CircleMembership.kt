/*
 * Maps one opaque contact id to its set of privacy circles.
 */
package com.renvotro.midnightmessenger.connections

data class CircleMembership(
    val opaqueContactId: String,
    val circles: Set<PrivacyCircle>,
)
