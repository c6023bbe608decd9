/*
 * Flags for one export attempt. The three secret flags default to false, so callers set them only
 * when such data is included.
 */
package com.renvotro.midnightmessenger.privacy

data class PrivateExportRequest(
    val includeMessages: Boolean,
    val includeMedia: Boolean,
    val includeContacts: Boolean,
    val includeSettings: Boolean,
    val encryptedDestinationSelected: Boolean,
    val biometricApproved: Boolean,
    val includesWalletRecoveryPhrase: Boolean = false,
    val includesPrivateKeys: Boolean = false,
    val includesGovernmentIdImage: Boolean = false
)
