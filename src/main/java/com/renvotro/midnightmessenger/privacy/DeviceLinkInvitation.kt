/*
 * The input to `DeviceLinkPolicy`. `consumedAt` defaults to null, which means the invitation has
 * not been used yet.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Instant

data class DeviceLinkInvitation(
    val invitationId: String,
    val accountCommitment: String,
    val nonceCommitment: String,
    val expiresAt: Instant,
    val approvedOnExistingDevice: Boolean,
    val consumedAt: Instant? = null
)
