/*
 * Three ways a group admits members: open with approval, proof-gated, or invitation only.
 */
package com.renvotro.midnightmessenger.messaging

enum class GroupJoinMode {
    OPEN_APPROVAL,
    PROOF_GATED,
    INVITATION_ONLY,
}
