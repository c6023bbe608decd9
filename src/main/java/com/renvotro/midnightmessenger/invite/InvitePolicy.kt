/*
 * Limits on an invite: expiry, redemptions (one by default) and an optional intended recipient.
 */
package com.renvotro.midnightmessenger.invite

import java.time.Instant

data class InvitePolicy(
    val expiresAt: Instant,
    val maximumRedemptions: Int = 1,
    val intendedRecipientCommitment: ByteArray? = null
)
