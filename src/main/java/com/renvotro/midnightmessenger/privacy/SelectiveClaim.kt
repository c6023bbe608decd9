package com.renvotro.midnightmessenger.privacy

/**
 * The smallest reusable class of attribute a verified person may choose to disclose.
 */
sealed interface SelectiveClaim {
    /** Proves a minimum age class without revealing a date of birth. */
    data class MinimumAge(val years: Int) : SelectiveClaim

    /** Proves the bearer is covered by the named private community/group policy. */
    data class GroupMembership(val groupId: String) : SelectiveClaim

    /** Proves this card's controller is a verified human. */
    data object HumanVerified : SelectiveClaim
}
