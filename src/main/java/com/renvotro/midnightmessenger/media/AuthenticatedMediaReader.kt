/*
 * Reads an IV-prefixed AES-GCM stream into memory under a size cap and returns the decrypted
 * bytes, throwing if the cap, the IV length or the tag check fails.
 */
package com.renvotro.midnightmessenger.media

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AuthenticatedMediaReader {
    // Stream layout: IV length (int), IV, then AES-GCM ciphertext followed by its 16-byte tag.
    fun read(
        input: InputStream,
        maximumBytes: Int,
        key: SecretKey,
    ): ByteArray {
        // The upper bound keeps maximumBytes + 16 far inside the Int range.
        require(maximumBytes in 1..50_000_000)
        val data = DataInputStream(input)
        val ivLength = data.readInt()
        require(ivLength in 12..16)
        val iv = ByteArray(ivLength).also(data::readFully)
        val ciphertext = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = data.read(buffer)
            if (read < 0) break
            // The limit covers the plaintext plus the authentication tag.
            require(ciphertext.size() + read <= maximumBytes + 16) {
                "Media exceeds the preview limit"
            }
            ciphertext.write(buffer, 0, read)
        }
        val sealed = ciphertext.toByteArray()
        // Anything shorter cannot hold the 128-bit tag.
        require(sealed.size >= 16) { "Missing authentication tag" }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            // doFinal checks the tag and throws if it fails, so plaintext is returned only after
            // the tag passes.
            cipher.doFinal(sealed)
        } finally {
            sealed.fill(0)
            buffer.fill(0)
        }
    }
}
