/*
 * A backup service whose create and restore always fail with IllegalStateException and wipe the
 * caller's key in either case. Its delete always reports success.
 */
package com.renvotro.midnightmessenger.backup

class BackupNotConnected : MessageBackupService {

    /**
     * This is a getter, so each access builds a fresh exception.
     */
    private val unavailable
        get() = IllegalStateException(
            "Audited encrypted backup engine not connected",
        )

    override suspend fun create(
        preferences: BackupPreferences,
        backupKey: CharArray,
    ): Result<EncryptedBackupEnvelope> = try {
        Result.failure(unavailable)
    } finally {
        // The finally block zeroes the key even if building the failure throws.
        backupKey.fill('\u0000')
    }

    override suspend fun restore(
        envelope: EncryptedBackupEnvelope,
        backupKey: CharArray,
    ): Result<RestoreSummary> = try {
        Result.failure(unavailable)
    } finally {
        backupKey.fill('\u0000')
    }

    override suspend fun delete(id: BackupId): Result<Unit> = Result.success(Unit)
}
