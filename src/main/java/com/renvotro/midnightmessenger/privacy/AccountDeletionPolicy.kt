package com.renvotro.midnightmessenger.privacy

object AccountDeletionPolicy {
    /**
     * Only returns a decision: a successful value does not itself delete files or revoke
     * credentials; the caller must separately perform each destructive effect.
     */
    fun evaluate(request: AccountDeletionRequest): AccountDeletionDecision {
        return when {
            // The user's confirmation and then biometric approval are checked before any readiness
            // flag.
            !request.exactConfirmationEntered -> AccountDeletionDecision.CONFIRMATION_REQUIRED
            !request.biometricApproved -> AccountDeletionDecision.BIOMETRIC_REQUIRED
            // Any of these four readiness flags being false gives the same REVOCATION_NOT_READY.
            !request.localDataDeletionReady ||
                !request.serverTombstoneReady ||
                !request.credentialRevocationsReadyOrQueued ||
                !request.discoveryRevocationReady -> AccountDeletionDecision.REVOCATION_NOT_READY
            // The wallet choice is reached only once confirmation, approval and all readiness
            // flags hold.
            !request.walletHandlingExplicitlyChosen -> AccountDeletionDecision.WALLET_CHOICE_REQUIRED
            else -> AccountDeletionDecision.ALLOW
        }
    }
}
