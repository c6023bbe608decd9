/*
 * Accepts a secret as a backup key only for the MESSAGE_BACKUP purpose. The secret must have at
 * least 16 characters, including a letter and a digit.
 */
package com.renvotro.midnightmessenger.backup

object BackupIsolationPolicy {

    const val MIN_BACKUP_KEY_LENGTH = 16
    const val FORMAT_VERSION: Int = 1

    fun accepts(secret: CharArray, purpose: RecoverySecretPurpose): Boolean {
        if (purpose != RecoverySecretPurpose.MESSAGE_BACKUP) return false
        if (secret.size < MIN_BACKUP_KEY_LENGTH) return false
        val hasLetter = secret.any { it.isLetter() }
        val hasDigit = secret.any { it.isDigit() }
        return hasLetter && hasDigit
    }


    /**
     * Always false, so wallet recovery phrases are refused for messages.
     */
    fun mayUseWalletRecoveryPhraseForMessages(): Boolean = false
}
