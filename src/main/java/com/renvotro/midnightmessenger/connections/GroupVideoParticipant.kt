/*
 * Three flags describing one group video participant's adult proof, consent and block status.
 */
package com.renvotro.midnightmessenger.connections

data class GroupVideoParticipant(
    val adultProofValid: Boolean,
    val joinedByExplicitConsent: Boolean,
    val isBlockedByAnyParticipant: Boolean
)
