/*
 * Outcome of a match renewal: the renewed match, or a reason it was blocked.
 */
package com.renvotro.midnightmessenger.connections

sealed interface MatchRenewalDecision {
    data class Renewed(val match: PrivateMatch) : MatchRenewalDecision
    data class Blocked(val reason: String) : MatchRenewalDecision
}
