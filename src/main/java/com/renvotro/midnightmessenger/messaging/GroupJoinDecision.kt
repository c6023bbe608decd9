/*
 * Outcomes of a join request, from joining or read-only browsing to pending, refused or blocked.
 */
package com.renvotro.midnightmessenger.messaging

enum class GroupJoinDecision {
    JOIN,
    BROWSE_READ_ONLY,
    PENDING_ADMIN_APPROVAL,
    INVITATION_REQUIRED,
    PROOF_EXPIRED,
    WRONG_AUDIENCE,
    REQUIREMENTS_NOT_MET,
    BLOCKED,
}
