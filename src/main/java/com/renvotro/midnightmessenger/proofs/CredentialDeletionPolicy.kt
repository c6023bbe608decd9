/*
 * Maps biometric freshness and issuer reachability to a deletion outcome. Without a fresh
 * biometric, reachability is ignored and a biometric is required.
 */
package com.renvotro.midnightmessenger.proofs

object CredentialDeletionPolicy {
    fun decide(freshBiometric: Boolean, issuerReachable: Boolean): CredentialDeletionDecision = when {
        !freshBiometric -> CredentialDeletionDecision.RequireBiometric
        issuerReachable -> CredentialDeletionDecision.DeleteAndRevokeNow
        else -> CredentialDeletionDecision.DeleteLocalAndQueueRevocation
    }
}
