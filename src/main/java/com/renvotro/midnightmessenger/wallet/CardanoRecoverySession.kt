/*
 * Holds a wallet seed until it has been confirmed, then hands it out once. A new random session
 * starts not ready and becomes ready only when the user correctly repeats four randomly chosen
 * words. A session restored from 24 words is ready at once. After that, consume passes the entropy
 * to a block and closes the session. All methods that touch the state are synchronized.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.bip39.MnemonicCode
import java.security.MessageDigest
import java.security.SecureRandom

/** Holds the 32-byte recovery entropy and its mnemonic words; both are wiped on close. */
class CardanoRecoverySession private constructor(
    private val entropy: ByteArray,
    private var ready: Boolean,
) : AutoCloseable {
    /**
     * 32 bytes of entropy give 24 words.
     */
    private val words = MnemonicCode.INSTANCE.toMnemonic(entropy).map { it.toCharArray() }
    private var closed = false
    /**
     * The challenge is four distinct positions from 0 to 23, sorted, for example [3, 9, 14, 22].
     */
    val challenge: List<Int> = (0 until 24).shuffled(SecureRandom()).take(4).sorted()

    @Synchronized fun word(index: Int): CharArray {
        check(!closed)
        // A copy is returned so callers can wipe it without harming the session.
        return words[index].copyOf()
    }

    @Synchronized fun confirm(answers: List<CharArray>): Boolean {
        check(!closed)
        if (answers.size != challenge.size) return false
        // A wrong attempt also sets ready to false, which cancels an earlier success.
        ready = challenge.withIndex().all { (offset, index) -> words[index].contentEquals(answers[offset]) }
        return ready
    }

    @Synchronized fun <T> consume(block: (ByteArray) -> T): T {
        if (closed || !ready) throw IllegalStateException("Backup confirmation required")
        // The session closes whether the block returns or throws, so the block must not keep the
        // array.
        return try { block(entropy) } finally { close() }
    }

    @Synchronized override fun close() {
        entropy.fill(0)
        words.forEach { it.fill('\u0000') }
        closed = true
        ready = false
    }

    override fun toString() = "CardanoRecoverySession(redacted)"

    companion object {
        fun create() = ByteArray(32).also(SecureRandom()::nextBytes).let(::fromEntropy)

        internal fun fromEntropy(entropy: ByteArray): CardanoRecoverySession {
            require(entropy.size == 32)
            // The session owns a private copy, and the caller's array is wiped in every case at
            // the final step.
            val owned = entropy.copyOf()
            return try {
                val session = CardanoRecoverySession(owned, false)
                val roundTrip = MnemonicCode.INSTANCE.toEntropy(session.words.map(::String))
                try {
                    // This check proves that the words decode back to the same entropy before the
                    // session is returned.
                    check(MessageDigest.isEqual(owned, roundTrip))
                } finally {
                    roundTrip.fill(0)
                }
                session
            } catch (error: Exception) {
                owned.fill(0)
                throw error
            } finally {
                entropy.fill(0)
            }
        }

        fun restore(input: List<CharArray>): CardanoRecoverySession {
            require(input.size == 24) { "24 words required" }
            val raw = MnemonicCode.INSTANCE.toEntropy(input.map(::String))
            return try {
                require(raw.size == 32)
                // A restored session needs no challenge, and the copy is kept because raw is wiped
                // below.
                CardanoRecoverySession(raw.copyOf(), true)
            } finally {
                raw.fill(0)
            }
        }
    }
}
