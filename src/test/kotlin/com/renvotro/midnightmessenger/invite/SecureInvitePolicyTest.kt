/*
 * Builds one stored invite that holds only the hash of its secret, a recipient commitment, an
 * expiry an hour ahead and no redemptions. It then changes one input at a time and checks the
 * decision for each.
 */
package com.renvotro.midnightmessenger.invite

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.util.UUID

/** Redeeming a stored invite: the secret, the intended person, the redemption limit and the expiry. */
class SecureInvitePolicyTest {
    @Test
    fun anInviteOpensOnlyForItsSecretPersonAndTime() {
        val secret = "invite-secret".toByteArray()
        val now = Instant.parse("2026-12-01T10:00:00Z")
        val invite = StoredInvite(
            UUID.randomUUID(), SecureInvitePolicy.hashSecret(secret), "persona",
            InvitePolicy(expiresAt = now.plusSeconds(3600), intendedRecipientCommitment = byteArrayOf(7)), byteArrayOf(), redemptionCount = 0,
        )
        assertEquals(InviteDecision.ALLOW, SecureInvitePolicy.evaluate(invite, secret, byteArrayOf(7), now))
        assertEquals(InviteDecision.INVALID_SECRET, SecureInvitePolicy.evaluate(invite, "guess".toByteArray(), byteArrayOf(7), now))
        assertEquals(InviteDecision.WRONG_RECIPIENT, SecureInvitePolicy.evaluate(invite, secret, null, now))
        // After one redemption the invite counts as used up.
        assertEquals(InviteDecision.USED_UP, SecureInvitePolicy.evaluate(invite.copy(redemptionCount = 1), secret, byteArrayOf(7), now))
        // A check at exactly `expiresAt` already counts as expired.
        assertEquals(InviteDecision.EXPIRED, SecureInvitePolicy.evaluate(invite, secret, byteArrayOf(7), now.plusSeconds(3600)))
    }
}
