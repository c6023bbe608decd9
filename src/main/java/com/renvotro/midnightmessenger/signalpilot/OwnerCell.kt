/*
 * Holds one node's identity, health flags, and attestation and certification state as read-only
 * values, with isPi the only derived member.
 */
package com.renvotro.midnightmessenger.signalpilot

/** One node on this cell, for the owner's own view. */
class OwnerCell(
    val id: String,
    val code: String,
    val device: String,
    val model: String?,
    val version: String?,
    val online: Boolean,
    val lastSeenAt: Long?,
    val since: Long?,
    val relaying: Boolean,
    val attested: Boolean,
    val needsAttestation: Boolean,
    val attestationIssuedAt: Long?,
    val memPressure: Boolean,
    val diskLow: Boolean,
    val underVoltage: Boolean,
    val uptimeHours: OperatorUptime,
    val probation: Boolean,
    val certified: Boolean,
    val eligible: Boolean,
) {
    /**
     * Matches only this exact lowercase string, so any other spelling is not a Pi.
     */
    val isPi get() = device == "raspberry-pi"
}
