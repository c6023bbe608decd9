/*
 * Maps an invitation and the joiner's commitment to one decision, checking rules in a fixed order
 * so that the first failing rule decides.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

object PrivateGroupInvitePolicy {
  fun evaluate(
    invite: PrivateGroupInvitation,
    joiningCommitment: String,
    now: Instant,
  ): GroupInviteDecision = when {
    invite.invitationId.isBlank() || invite.groupCommitment.isBlank() -> GroupInviteDecision.INVALID
    invite.revokedAt != null -> GroupInviteDecision.REVOKED
    invite.consumedAt != null -> GroupInviteDecision.ALREADY_USED
    // Expiry is inclusive: a now equal to expiresAt already counts as expired.
    now >= invite.expiresAt -> GroupInviteDecision.EXPIRED
    // A null invitee commitment leaves the invite open to any joiner.
    invite.inviteeCommitment != null && invite.inviteeCommitment != joiningCommitment -> GroupInviteDecision.WRONG_INVITEE
    else -> GroupInviteDecision.ALLOW
  }
}
