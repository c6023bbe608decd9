/*
 * Zeroes the envelope's ciphertext, salt and nonce arrays in place.
 */
@file:JvmName("EncryptedBackupKt")

package com.renvotro.midnightmessenger.backup

fun EncryptedBackupEnvelope.destroyCipherMaterial() {
    ciphertext.fill(0)
    salt.fill(0)
    nonce.fill(0)
}
