/*
 * Encrypts and decrypts strings with an AES-GCM key kept in the Android Keystore under the given
 * alias. The key is fetched, or generated on first use, lazily and under a class-wide lock, so two
 * instances sharing an alias cannot both generate it. encrypt produces a self-describing envelope
 * of one IV-length byte, the IV and the ciphertext with its tag, and decrypt parses that same
 * layout.
 */
package com.renvotro.midnightmessenger.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.nio.ByteBuffer
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.LazyThreadSafetyMode
import kotlin.text.Charsets

/** Authenticated Android Keystore cipher for the local inbox envelope. */
class AndroidInboxCipher(
    private val alias: String = "midnight_select_inbox_v1",
) : InboxFieldCipher {
    /**
     * The key requires randomized encryption, so every encrypt gets a fresh cipher-chosen IV and
     * callers never supply one.
     */
    private val key: SecretKey by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        synchronized(AndroidInboxCipher::class.java) {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (store.getKey(alias, null) as? SecretKey) ?: KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            ).apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build(),
                )
            }.generateKey()
        }
    }

    override fun encrypt(value: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key)
        }
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The layout is [ivLength][iv][ciphertext and tag]; a 12-byte IV with 21 bytes of
        // ciphertext gives 1 + 12 + 21 = 34 bytes.
        return ByteBuffer.allocate(1 + cipher.iv.size + ciphertext.size)
            .put(cipher.iv.size.toByte())
            .put(cipher.iv)
            .put(ciphertext)
            .array()
    }

    override fun decrypt(value: ByteArray): String {
        require(value.isNotEmpty()) { "Encrypted field is empty" }
        val buffer = ByteBuffer.wrap(value)
        // The length byte is read unsigned; only 12 to 16 is accepted, and at least one payload
        // byte must follow the IV.
        val ivLength = buffer.get().toInt() and 0xFF
        require(ivLength in 12..16 && value.size > 1 + ivLength) {
            "Invalid encrypted field"
        }
        val iv = ByteArray(ivLength).also { buffer.get(it) }
        val payload = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // Expects a 128-bit tag; doFinal throws when the tag fails to verify, so altered data
            // never decodes to a string.
            init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(128, iv),
            )
        }
        return String(cipher.doFinal(payload), Charsets.UTF_8)
    }
}
