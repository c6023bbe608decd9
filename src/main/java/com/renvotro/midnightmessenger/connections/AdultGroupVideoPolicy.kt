package com.renvotro.midnightmessenger.connections

/** At least two participants, and all of them must be authorized. */
object AdultGroupVideoPolicy {
    /**
     * Fewer than two participants returns false, so the empty-list case never reaches all().
     */
    fun canStart(participants: List<GroupVideoParticipant>): Boolean = participants.size >= 2 && participants.all {
        it.adultProofValid && it.joinedByExplicitConsent && !it.isBlockedByAnyParticipant
    }
}
