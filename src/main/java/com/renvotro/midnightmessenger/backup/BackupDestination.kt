/*
 * Backup targets are the device only, a file the user picks, or a cloud provider that holds only
 * ciphertext.
 */
package com.renvotro.midnightmessenger.backup

sealed interface BackupDestination {
    data object DeviceOnly : BackupDestination
    data object UserSelectedFile : BackupDestination
    data class CiphertextCloud(val providerId: String) : BackupDestination
}
