/*
 * Turns 32 bytes of vault entropy into a 64-byte seed by way of a 24-word BIP-39 mnemonic and
 * PBKDF2-HMAC-SHA512, and hands that seed out once. consume runs the block, then zeroes and closes
 * the bytes, so callers must copy out what they need inside the block. The mnemonic lives only in
 * a char array that is wiped afterwards, whether derivation succeeds or throws.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.bip39.MnemonicCode
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.text.Charsets

internal class MidnightSdkSeed private constructor(private val bytes: ByteArray) : AutoCloseable {
    private var closed = false

    @Synchronized
    fun <T> consume(block: (ByteArray) -> T): T {
        // A second consume, or one after close, throws here.
        check(!closed) { "Midnight seed is locked" }
        return try {
            block(bytes)
        } finally {
            close()
        }
    }

    @Synchronized
    override fun close() {
        bytes.fill(0)
        closed = true
    }

    override fun toString(): String = "MidnightSdkSeed(redacted)"

    companion object {
        fun fromEntropy(secret: VaultSecret): MidnightSdkSeed = secret.consume { entropy ->
            require(entropy.size == 32) { "Midnight entropy length rejected" }
            val words = MnemonicCode.INSTANCE.toMnemonic(entropy)
            check(words.size == 24 && words.all { it.matches(Regex("[a-z]+")) })
            // Space-joined mnemonic built straight into a char array so it never lives in a String
            val mnemonic = CharArray(words.sumOf { it.length } + words.size - 1)
            try {
                var position = 0
                words.forEachIndexed { index, word ->
                    if (index > 0) mnemonic[position++] = ' '
                    for (c in word) mnemonic[position++] = c
                }
                // The salt "mnemonic", 2048 iterations and 512 bits follow BIP-39 seed stretching
                // with no passphrase.
                val spec = PBEKeySpec(
                    mnemonic,
                    "mnemonic".toByteArray(Charsets.US_ASCII),
                    2048,
                    512
                )
                try {
                    val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                        .generateSecret(spec)
                        .encoded
                    // Wipes a wrongly sized result before throwing, so no partial key is left
                    // behind.
                    if (derived.size != 64) {
                        derived.fill(0)
                        throw IllegalStateException("Midnight seed derivation rejected")
                    }
                    MidnightSdkSeed(derived)
                } finally {
                    // Clears the spec's own copy of the password even if derivation throws.
                    spec.clearPassword()
                }
            } finally {
                mnemonic.fill('\u0000')
            }
        }
    }
}
