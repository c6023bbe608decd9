package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Attachment sealing: each attachment is encrypted with a fresh 256-bit key under AES-256-GCM.
 *
 * The blob format is `nonce(12) ‖ gcmCiphertext ‖ tag16`. [open] re-hashes the blob and compares it
 * against the expected SHA-256 digest before anything is decrypted, so a swapped or corrupted blob
 * is rejected early.
 */
object AttachmentCrypto {

    /** Encrypts [plaintext] under a fresh random key and nonce. */
    fun seal(plaintext: ByteArray): SealedAttachment {
        // A fresh key for every attachment means a random nonce is never reused under the same
        // key.
        val key = ByteArray(KEY_BYTES).also { random.nextBytes(it) }
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // The nonce is prepended so open can read it from the first 12 bytes of the blob.
        val body = nonce + cipher.doFinal(plaintext)
        // The digest covers the whole stored blob, nonce included, which is exactly what open
        // re-hashes.
        return SealedAttachment(body, key, sha256(body))
    }

    /**
     * Verifies [blob] against [digest], then decrypts with [key]. Verification runs FIRST, so a
     * substituted blob fails fast without ever reaching the cipher. Throws
     * [AttachmentIntegrityException] on malformed input, a mismatched digest or a failed authentication.
     */
    fun open(blob: ByteArray, key: ByteArray, digest: ByteArray): ByteArray {
        if (key.size != KEY_BYTES || blob.size <= NONCE_BYTES) throw AttachmentIntegrityException("malformed attachment")
        // Constant-time digest comparison.
        if (!MessageDigest.isEqual(sha256(blob), digest)) {
            throw AttachmentIntegrityException("attachment digest mismatch")
        }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, blob, 0, NONCE_BYTES),
            )
            // The last 16 bytes of this range are the tag, and GCM checks it before returning any
            // plaintext.
            cipher.doFinal(blob, NONCE_BYTES, blob.size - NONCE_BYTES)
        } catch (e: AEADBadTagException) {
            throw AttachmentIntegrityException("attachment failed authentication")
        }
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private const val KEY_BYTES = 32
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    /**
     * One SecureRandom instance is shared by every seal call.
     */
    private val random = SecureRandom()
}
