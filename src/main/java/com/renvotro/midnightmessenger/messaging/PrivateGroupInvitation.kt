/*
 * Data for one group invitation: ids, an optional bound invitee, an expiry, and optional revoke
 * and consume times.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

data class PrivateGroupInvitation(
  val invitationId: String,
  val groupCommitment: String,
  val inviteeCommitment: String?,
  val expiresAt: Instant,
  val revokedAt: Instant? = null,
  val consumedAt: Instant? = null,
)
