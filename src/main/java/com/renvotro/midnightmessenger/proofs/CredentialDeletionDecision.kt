/*
 * The closed set of three outcomes that CredentialDeletionPolicy.decide can return.
 */
package com.renvotro.midnightmessenger.proofs

sealed interface CredentialDeletionDecision {
    data object DeleteAndRevokeNow : CredentialDeletionDecision
    data object DeleteLocalAndQueueRevocation : CredentialDeletionDecision
    data object RequireBiometric : CredentialDeletionDecision
}
