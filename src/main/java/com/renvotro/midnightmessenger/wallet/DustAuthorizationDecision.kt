/*
 * Outcome of DustAuthorizationEngine.decide: approve silently, ask for biometric confirmation with
 * a reason, or block.
 */
package com.renvotro.midnightmessenger.wallet

sealed interface DustAuthorizationDecision {
    data object AutoApprove : DustAuthorizationDecision
    data class RequireBiometric(val reason: String) : DustAuthorizationDecision
    data class Block(val reason: String) : DustAuthorizationDecision
}
