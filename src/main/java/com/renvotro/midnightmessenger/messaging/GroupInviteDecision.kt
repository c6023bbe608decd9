/*
 * Outcomes of an invite check: ALLOW, or one of five named reasons against it.
 */
package com.renvotro.midnightmessenger.messaging

enum class GroupInviteDecision {
    ALLOW,
    INVALID,
    EXPIRED,
    REVOKED,
    ALREADY_USED,
    WRONG_INVITEE,
}
