package com.renvotro.midnightmessenger.signalpilot

/**
 * The identity-reveal tier vocabulary: which [Audience] a relationship maps to, and its display name.
 */
object RevealTiers {

    /**
     * Audience for my identity, derived from the relationship. Blocked outranks accepted, and
     * accepted contacts outrank mutual interest.
     */
    fun levelOf(accepted: Boolean, blocked: Boolean, mutualInterest: Boolean): Audience = when {
        // Blocked is checked first, so a blocked person gets the Discovery tier even when also
        // accepted or mutual.
        blocked -> Audience.EVERYONE
        accepted -> Audience.CONTACTS
        mutualInterest -> Audience.MUTUAL
        else -> Audience.EVERYONE
    }

    /**
     * levelOf never returns ONLY_ME, so that name is reached only from elsewhere.
     */
    fun tierName(level: Audience) = when (level) {
        Audience.EVERYONE -> "Discovery"
        Audience.MUTUAL -> "Mutual interest"
        Audience.CONTACTS -> "Connected"
        Audience.ONLY_ME -> "Only you"
    }
}
