/*
 * Backup settings. By default backups are off, messages are included, media is excluded and the
 * destination is device-only.
 */
package com.renvotro.midnightmessenger.backup

data class BackupPreferences(
    val enabled: Boolean = false,
    val includeMessages: Boolean = true,
    val includeMedia: Boolean = false,
    val destination: BackupDestination = BackupDestination.DeviceOnly,
)
