/*
 * Checks which secrets may become a message-backup key, and that the key array is wiped after use.
 */
package com.renvotro.midnightmessenger.backup

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Message backup keys: their own strong secret, never the wallet's words, and spent even while backup is not connected. */
class MessageBackupTest {
    @Test
    fun aBackupKeyMustBeItsOwnAndIsWipedAfterUse() = runBlocking {
        // A phrase of words mixed with a digit is accepted for message backup.
        assertTrue(BackupIsolationPolicy.accepts("correct horse 42 battery".toCharArray(), RecoverySecretPurpose.MESSAGE_BACKUP))
        assertFalse(BackupIsolationPolicy.accepts("short 42".toCharArray(), RecoverySecretPurpose.MESSAGE_BACKUP))
        // Rejected: a short phrase, a phrase of words only, and the good phrase offered for any
        // other purpose.
        assertFalse(BackupIsolationPolicy.accepts("correct horse battery staple".toCharArray(), RecoverySecretPurpose.MESSAGE_BACKUP))
        assertFalse(BackupIsolationPolicy.accepts("correct horse 42 battery".toCharArray(), RecoverySecretPurpose.entries.first { it != RecoverySecretPurpose.MESSAGE_BACKUP }))
        val key = "correct horse 42 battery".toCharArray()
        // create fails because backup is not connected.
        assertTrue(BackupNotConnected().create(BackupPreferences(), key).isFailure)
        // Even so, every character of the caller's array must be overwritten with NUL.
        assertTrue(key.all { it == '\u0000' })
    }
}
