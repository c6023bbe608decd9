/*
 * Classifies a contact's safety-number state by comparing the stored identity commitment with the
 * current one.
 */
package com.renvotro.midnightmessenger.messaging

object SafetyNumberPolicy {
    fun evaluate(storedCommitment: String?, currentCommitment: String): SafetyNumberState = when {
        storedCommitment == null -> SafetyNumberState.UNVERIFIED
        // Equal but blank commitments fall through to IDENTITY_CHANGED.
        storedCommitment == currentCommitment && currentCommitment.isNotBlank() -> SafetyNumberState.VERIFIED
        else -> SafetyNumberState.IDENTITY_CHANGED
    }
}
