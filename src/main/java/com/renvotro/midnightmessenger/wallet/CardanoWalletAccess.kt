/*
 * Gives one-shot access to a stored wallet's public account. open requires the same cipher object
 * within the time window, checks that the stored record still matches the envelope copy, decrypts
 * it, derives the public account and rechecks the selection before binding it. Every path through
 * open ends in close, which zeroes the copy.
 */
package com.renvotro.midnightmessenger.wallet

import java.security.MessageDigest
import javax.crypto.Cipher

class CardanoWalletAccess internal constructor(
    private val store: CardanoVaultStore,
    private val reviewed: CardanoVaultIndex,
    private val cipher: Cipher,
    envelope: ByteArray,
    private val started: Long,
) : AutoCloseable {
    /**
     * This is a private copy, so later changes to the caller's array cannot affect the comparison
     * or decryption. close wipes only this copy.
     */
    private val encrypted = envelope.copyOf()
    private var closed = false

    @Synchronized
    fun open(authorized: Cipher, now: Long): CardanoLocalIdentity {
        check(!closed)
        val public = try {
            // The authorized cipher is only accepted within 60 seconds of the start.
            check(authorized === cipher && now - started in 0..60_000) { "Wallet authentication expired" }
            val bytes = store.readSelected(reviewed)
            try {
                check(MessageDigest.isEqual(bytes, encrypted)) { "Wallet record changed" }
            } finally { bytes.fill(0) }
            val secret = WalletVaultEnvelope.open(cipher, encrypted)
            secret.use { CardanoKeyOperations.publicAccount(it) }
        } catch (error: Throwable) {
            close(); throw error
        }
        try {
            try { if (!store.isSelected(reviewed)) throw IllegalStateException("Wallet selection changed"); public.bindToSelection(reviewed) } catch (error: Exception) { public.close(); throw error }
        } catch (error: Throwable) {
            close(); throw error
        }
        // Success also closes, so a second call to open fails the closed check.
        close(); return public
    }

    @Synchronized
    override fun close() { encrypted.fill(0); closed = true }
    override fun toString(): String = "CardanoWalletAccess(redacted)"
}
