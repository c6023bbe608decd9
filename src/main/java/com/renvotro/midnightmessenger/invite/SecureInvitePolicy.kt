/*
 * Decides whether a stored invite may be redeemed by comparing a SHA-256 hash of the presented
 * secret with the stored hash. Checks run in a fixed order and the first failure decides, so an
 * invite that is both revoked and expired returns REVOKED.
 */
package com.renvotro.midnightmessenger.invite

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant

/** Redemption rules for stored invites. */
object SecureInvitePolicy {
    @Throws(NoSuchAlgorithmException::class)
    fun hashSecret(secret: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(secret)

    @Throws(NoSuchAlgorithmException::class)
    fun evaluate(
        invite: StoredInvite,
        presentedSecret: ByteArray,
        recipientCommitment: ByteArray?,
        now: Instant,
    ): InviteDecision {
        if (invite.revokedAt != null) return InviteDecision.REVOKED
        if (now >= invite.policy.expiresAt) return InviteDecision.EXPIRED
        // With maximumRedemptions 3, counts 0 to 2 pass and a count of 3 returns USED_UP.
        if (invite.redemptionCount >= invite.policy.maximumRedemptions) return InviteDecision.USED_UP
        if (!MessageDigest.isEqual(invite.secretHash, hashSecret(presentedSecret))) {
            return InviteDecision.INVALID_SECRET
        }
        val expectedRecipient = invite.policy.intendedRecipientCommitment
        // A null intended commitment admits any recipient; otherwise a missing or different
        // commitment fails.
        if (expectedRecipient != null &&
            (recipientCommitment == null || !MessageDigest.isEqual(expectedRecipient, recipientCommitment))
        ) {
            return InviteDecision.WRONG_RECIPIENT
        }
        return InviteDecision.ALLOW
    }
}
