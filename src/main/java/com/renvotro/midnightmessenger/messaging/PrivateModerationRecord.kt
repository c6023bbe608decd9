/*
 * Moderation action data checked by PrivateModerationPolicy; plaintext inclusion defaults to
 * false, which that policy requires.
 */
package com.renvotro.midnightmessenger.messaging

data class PrivateModerationRecord(
    val groupCommitment: String,
    val targetMemberCommitment: String,
    val moderatorRole: GroupRole,
    val category: ModerationCategory,
    val messagePlaintextIncluded: Boolean = false,
)
