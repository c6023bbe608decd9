/*
 * Suspending operations that create, restore and delete encrypted message backups, each reporting
 * its outcome through Result. Backup keys arrive as char arrays.
 */
package com.renvotro.midnightmessenger.backup

interface MessageBackupService {
    suspend fun create(
        preferences: BackupPreferences,
        backupKey: CharArray,
    ): Result<EncryptedBackupEnvelope>

    suspend fun restore(
        envelope: EncryptedBackupEnvelope,
        backupKey: CharArray,
    ): Result<RestoreSummary>

    suspend fun delete(id: BackupId): Result<Unit>
}
