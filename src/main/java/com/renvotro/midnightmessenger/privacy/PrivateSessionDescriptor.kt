/*
 * Records a private session's id, both device ids, safety-number commitment, timing, and whether
 * the remote identity changed.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Instant

data class PrivateSessionDescriptor(
    val sessionId: String,
    val localDeviceId: String,
    val remoteDeviceId: String,
    val safetyNumberCommitment: String,
    val establishedAt: Instant,
    val lastKeyRotationAt: Instant,
    val remoteIdentityChanged: Boolean = false
)
