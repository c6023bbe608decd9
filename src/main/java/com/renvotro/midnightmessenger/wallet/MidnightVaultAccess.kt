/*
 * Grants one use of the Midnight SDK seed held in a vault envelope: withSdkSeed checks the
 * authorized cipher and a 60-second foreground window, confirms the selected vault still holds the
 * same envelope bytes, opens it with the cipher and hands the seed to the consumer. Every call,
 * passing or failing, consumes the access and zeroes the envelope copy.
 */
package com.renvotro.midnightmessenger.wallet

import java.security.MessageDigest
import javax.crypto.Cipher

class MidnightVaultAccess(
    private val store: MidnightSelectedVault,
    private val reviewed: CardanoVaultIndex,
    private val cipher: Cipher,
    envelope: ByteArray,
    private val started: Long,
    private val foreground: () -> Boolean,
) : AutoCloseable {
    /**
     * A private copy, so close can zero it without touching the caller's array; validated before
     * any use.
     */
    private val encrypted = envelope.copyOf().also(WalletVaultEnvelope::validate)
    private var consumed = false

    @Synchronized
    fun <T> withSdkSeed(authorized: Cipher, now: Long, consumer: (ByteArray) -> T): T {
        check(!consumed) { "Midnight vault access consumed" }
        consumed = true
        // The started bound keeps started + 60_000 from overflowing; with started 1000, now 1000
        // through 60999 passes.
        return try {
            // Only the exact authorized cipher, in the foreground, within 60 s of authentication.
            check(
                authorized === cipher && foreground() &&
                    started in 0L..Long.MAX_VALUE - 60_000L && now >= started && now < started + 60_000L,
            ) { "Fresh exact wallet authentication required" }
            val current = checkNotNull(store.readSelected(reviewed)) { "Check failed." }
            val matched = try {
                MessageDigest.isEqual(current, encrypted)
            } finally {
                current.fill(0)
            }
            check(matched) { "Check failed." }
            MidnightSdkSeed.fromEntropy(WalletVaultEnvelope.open(cipher, encrypted)).use { seed ->
                check(foreground() && store.isSelected(reviewed)) { "Check failed." }
                seed.consume(consumer).also {
                    check(foreground() && store.isSelected(reviewed)) { "Wallet ownership changed" }
                }
            }
        } finally {
            close()
        }
    }

    @Synchronized override fun close() {
        consumed = true
        encrypted.fill(0)
    }

    override fun toString(): String = "MidnightVaultAccess(redacted)"
}
