/*
 * An encrypted backup record holding the id, format version, creation time, ciphertext, salt and
 * nonce.
 */
package com.renvotro.midnightmessenger.backup

import java.time.Instant

data class EncryptedBackupEnvelope(
    val id: BackupId,
    val formatVersion: Int,
    val createdAt: Instant,
    val ciphertext: ByteArray,
    val salt: ByteArray,
    val nonce: ByteArray,
)
