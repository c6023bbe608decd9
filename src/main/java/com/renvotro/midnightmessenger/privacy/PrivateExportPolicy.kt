/*
 * Turns an export request into the first matching decision.
 */
package com.renvotro.midnightmessenger.privacy

object PrivateExportPolicy {
    /**
     * Secrets are checked first, so a recovery phrase with nothing selected gives
     * FORBIDDEN_SECRET. Biometrics are checked only after an encrypted destination is chosen.
     */
    fun evaluate(request: PrivateExportRequest): PrivateExportDecision = when {
        request.includesWalletRecoveryPhrase ||
            request.includesPrivateKeys ||
            request.includesGovernmentIdImage -> PrivateExportDecision.FORBIDDEN_SECRET
        !request.includeMessages &&
            !request.includeMedia &&
            !request.includeContacts &&
            !request.includeSettings -> PrivateExportDecision.NOTHING_SELECTED
        !request.encryptedDestinationSelected -> PrivateExportDecision.ENCRYPTED_DESTINATION_REQUIRED
        !request.biometricApproved -> PrivateExportDecision.BIOMETRIC_REQUIRED
        else -> PrivateExportDecision.ALLOW
    }
}
