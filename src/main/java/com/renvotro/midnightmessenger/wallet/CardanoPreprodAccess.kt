/*
 * Grants one-shot access to a preprod identity. open requires the authorized cipher and a time
 * within 60_000 units of started. It then confirms that the stored envelope still matches the
 * captured copy, decrypts it into a public account, and binds that account to the reviewed
 * selection. open always closes the instance afterwards, so a second open fails.
 */
package com.renvotro.midnightmessenger.wallet

import java.security.MessageDigest
import javax.crypto.Cipher

class CardanoPreprodAccess internal constructor(
    private val store: CardanoPreprodVaultStore,
    private val reviewed: CardanoVaultIndex,
    private val cipher: Cipher,
    envelope: ByteArray,
    private val started: Long,
) : AutoCloseable {
    private val encrypted = envelope.copyOf()
    private var closed = false

    @Synchronized
    fun open(authorized: Cipher, now: Long): CardanoPreprodIdentity {
        check(!closed)
        try {
            check(
                authorized === cipher &&
                    started in 0..Long.MAX_VALUE - 60_000 &&
                    now in started..started + 60_000,
            )
            val current = store.readSelected(reviewed)
            try {
                // Constant-time comparison; the fresh read is zeroed even when it differs.
                check(MessageDigest.isEqual(current, encrypted))
            } finally {
                current.fill(0)
            }
            val account = WalletVaultEnvelope.open(cipher, encrypted).use {
                CardanoKeyOperations.publicAccount(it)
            }
            try {
                check(store.isSelected(reviewed))
                account.bindToSelection(reviewed)
                return CardanoPreprodIdentity(account)
            } catch (exception: Exception) {
                // The account is closed before rethrowing, so a failed selection check or binding
                // does not leave it open.
                account.close()
                throw exception
            }
        } finally {
            close()
        }
    }

    @Synchronized
    override fun close() {
        encrypted.fill(0)
        closed = true
    }

    override fun toString() = "CardanoPreprodAccess(redacted)"
}
