/*
 * Either eligible, with a government ID badge flag, or paused with user-facing text.
 */
package com.renvotro.midnightmessenger.proofs

sealed interface DatingVerificationDecision {
    data class Eligible(val governmentIdBadgeAvailable: Boolean) : DatingVerificationDecision
    data class Paused(val userExplanation: String) : DatingVerificationDecision
}
