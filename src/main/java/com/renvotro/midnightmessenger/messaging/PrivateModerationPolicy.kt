/*
 * Decides whether a moderation record may be applied.
 */
package com.renvotro.midnightmessenger.messaging

object PrivateModerationPolicy {

    fun mayApply(record: PrivateModerationRecord): Boolean {
        // All conditions must hold: no plaintext, non-blank group and target commitments, and role
        // OWNER, ADMIN or MODERATOR; any other role yields false.
        return !record.messagePlaintextIncluded &&
            record.groupCommitment.isNotBlank() &&
            record.targetMemberCommitment.isNotBlank() &&
            record.moderatorRole in setOf(
                GroupRole.OWNER,
                GroupRole.ADMIN,
                GroupRole.MODERATOR,
            )
    }
}
