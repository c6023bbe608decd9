/*
 * Packs and unpacks a fixed 64-byte vault record made of a four-byte header, the 12-byte GCM IV,
 * and 32 bytes of encrypted entropy with its 16-byte tag. Callers pass in ciphers already prepared
 * by WalletVaultKey, and seal and open only finalize them.
 */
package com.renvotro.midnightmessenger.wallet

import javax.crypto.Cipher

object WalletVaultEnvelope {
    const val SIZE = 64
    private val header = byteArrayOf('M'.code.toByte(), 'S'.code.toByte(), 'V'.code.toByte(), 1)
    val domain: ByteArray get() = "MidnightSelect/CardanoVault/pending-backup/v1".toByteArray(Charsets.US_ASCII)

    fun validate(bytes: ByteArray) {
        require(bytes.size == SIZE && bytes.take(4) == header.toList()) { "Invalid vault envelope" }
    }

    /**
     * The sizes add up as 4 + 12 + 48 = 64, so a cipher with any other IV or tag length fails
     * validate before a record is returned.
     */
    fun seal(authorizedCipher: Cipher, entropy: ByteArray): ByteArray {
        require(entropy.size == 32) { "Invalid entropy length" }
        require(authorizedCipher.iv.size == 12)
        val ciphertext = authorizedCipher.doFinal(entropy)
        return try {
            val result = header + authorizedCipher.iv + ciphertext
            validate(result); result
        } finally { ciphertext.fill(0) }
    }

    fun open(authorizedCipher: Cipher, bytes: ByteArray): VaultSecret {
        validate(bytes)
        // Skips the header and IV, and GCM checks the tag and throws before releasing plaintext on
        // a mismatch.
        var plaintext = authorizedCipher.doFinal(bytes, 16, bytes.size - 16)
        if (plaintext.size != 32) { plaintext.fill(0); throw IllegalStateException("Invalid vault payload") }
        return VaultSecret(plaintext)
    }
}
