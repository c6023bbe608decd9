/*
 * Preconditions for deleting an account; every flag must be true for ALLOW, and the four readiness
 * flags share one failure result.
 */
package com.renvotro.midnightmessenger.privacy

data class AccountDeletionRequest(
    val exactConfirmationEntered: Boolean,
    val biometricApproved: Boolean,
    val localDataDeletionReady: Boolean,
    val serverTombstoneReady: Boolean,
    val credentialRevocationsReadyOrQueued: Boolean,
    val discoveryRevocationReady: Boolean,
    val walletHandlingExplicitlyChosen: Boolean,
)
