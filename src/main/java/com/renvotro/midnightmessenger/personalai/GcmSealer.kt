/*
 * Encrypts and decrypts byte arrays with AES-GCM, asking keyProvider for the key on each call and
 * passing purpose as associated data. seal lets the cipher choose the IV and writes the header
 * before the IV and ciphertext. open checks the header and IV length, takes the IV back out and
 * decrypts the rest, so altered bytes or a different purpose make doFinal throw.
 */
package com.renvotro.midnightmessenger.personalai

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals Personal AI data with AES-GCM under the key from [keyProvider].
 * Layout: MAGIC, format byte, IV length, IV, ciphertext with tag.
 */
open class GcmSealer(
    private val keyProvider: () -> SecretKey,
) : PersonalAiSealer {

    /**
     * GCM authenticates these bytes, so an override cannot open files sealed under CONTEXT.
     */
    protected open val purpose: ByteArray
        get() = CONTEXT

    override fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM).also { it.init(Cipher.ENCRYPT_MODE, keyProvider()) }
        cipher.updateAAD(purpose)
        val body = cipher.doFinal(plain)
        val iv = cipher.iv
        return ByteBuffer.allocate(MAGIC.size + 2 + iv.size + body.size)
            .put(MAGIC).put(FORMAT).put(iv.size.toByte()).put(iv).put(body).array()
    }

    override fun open(sealed: ByteArray): ByteArray {
        // Header plus a 12-byte IV plus the 16-byte tag; nothing that short holds any data.
        require(sealed.size > MAGIC.size + 2 + 12 + 16 &&
            sealed.copyOfRange(0, MAGIC.size).contentEquals(MAGIC) &&
            sealed[MAGIC.size] == FORMAT
        ) { "not a Personal AI file" }
        // Masking reads the length byte as 0..255, not as a signed value.
        val ivLength = sealed[MAGIC.size + 1].toInt() and 0xFF
        require(ivLength in 12..16 && sealed.size > MAGIC.size + 2 + ivLength + 16) {
            "not a Personal AI file"
        }
        val iv = sealed.copyOfRange(MAGIC.size + 2, MAGIC.size + 2 + ivLength)
        val cipher = Cipher.getInstance(TRANSFORM).also {
            it.init(Cipher.DECRYPT_MODE, keyProvider(), GCMParameterSpec(TAG_BITS, iv))
        }
        cipher.updateAAD(purpose)
        // Ciphertext and tag follow the IV; with a 12-byte IV they start at offset 18.
        return cipher.doFinal(sealed, MAGIC.size + 2 + ivLength, sealed.size - MAGIC.size - 2 - ivLength)
    }

    override fun deleteKey() = Unit

    companion object {
        private const val TRANSFORM = "AES/GCM/NoPadding"
        private const val TAG_BITS = 128

        // Version byte.
        private const val FORMAT: Byte = 1
        val MAGIC = "MSPA".toByteArray(Charsets.US_ASCII)

        // Associated data that binds sealed files to this purpose.
        val CONTEXT = "midnight-select/personal-ai/v1".toByteArray(Charsets.UTF_8)
    }
}
