/*
 * Keeps one Cardano account's public payment key, plus optional stake and account keys, and
 * derives from them a display fingerprint, bech32 addresses and a backup-phrase check. Every keyed
 * operation first checks the closed flag, and close() zeroes all three key arrays, so calls made
 * after it throw IllegalStateException. An identity can be bound once to a vault index entry and
 * later asked whether it still belongs to that entry. Address scans copy the keys under the lock,
 * derive outside it and then zero the copies.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.address.Address
import com.bloxbean.cardano.client.crypto.Blake2bUtil
import java.security.MessageDigest

class CardanoLocalIdentity internal constructor(
    private val publicKey: ByteArray,
    private val stakeKey: ByteArray? = null,
    private val accountKey: ByteArray? = null,
) : AutoCloseable {
    private var closed = false
    private var source: CardanoVaultIndex? = null

    @Synchronized
    internal fun bindToSelection(selected: CardanoVaultIndex) {
        // Binding is one-shot: a second call, or a call with an entry that has no id or is
        // damaged, throws.
        check(!closed && source == null && selected.id != null && !selected.damaged)
        source = selected
    }

    @Synchronized
    internal fun belongsTo(selected: CardanoVaultIndex): Boolean = !closed && source == selected

    @Synchronized
    fun reference(): String {
        check(!closed)
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
        return try {
            // Only the first 16 digest bytes are used: 32 uppercase hex digits, split into 8
            // space-separated groups of 4.
            digest.take(16).joinToString("") { "%02X".format(it.toInt() and 0xff) }.chunked(4).joinToString(" ")
        } finally {
            digest.fill(0)
        }
    }

    @Synchronized
    fun initialAddresses(): List<String> = initialAddressesForNetwork(header = 0x01)

    @Synchronized
    fun initialPreprodAddresses(): List<String> = initialAddressesForNetwork(header = 0x00)

    private fun initialAddressesForNetwork(header: Int): List<String> {
        check(!closed)
        val stakeKey = checkNotNull(stakeKey)
        val paymentHash = Blake2bUtil.blake2bHash224(publicKey)
        val stakeHash = Blake2bUtil.blake2bHash224(stakeKey)
        // Base address (payment + stake hash), then enterprise address (header type 0x60, payment hash only).
        return listOf(
            Address(byteArrayOf(header.toByte()) + paymentHash + stakeHash).toBech32(),
            Address(byteArrayOf((header or 0x60).toByte()) + paymentHash).toBech32(),
        )
    }

    @Synchronized
    fun matchesBackup(words: List<CharArray>): Boolean {
        check(!closed)
        // The phrase is restored and its payment public key derived, then compared with
        // MessageDigest.isEqual.
        val candidate = CardanoRecoverySession.restore(words).use { recovery ->
            recovery.consume { secret -> CardanoKeyOperations.publicPaymentKey(VaultSecret(secret.copyOf())) }
        }
        return try {
            MessageDigest.isEqual(publicKey, candidate)
        } finally {
            candidate.fill(0)
        }
    }

    @Synchronized
    private fun scanKeys(): Pair<ByteArray, ByteArray> {
        check(!closed)
        // Copies let callers zero their arrays without touching the held keys; a missing key
        // throws here.
        return checkNotNull(accountKey).copyOf() to checkNotNull(stakeKey).copyOf()
    }

    fun scanAddresses(): List<String> {
        val (accountKey, stakeKey) = scanKeys()
        return try {
            CardanoAddressWindow.derive(accountKey, stakeKey)
        } finally {
            accountKey.fill(0)
            stakeKey.fill(0)
        }
    }

    fun discoveryAddresses(role: Int, start: Int, count: Int): List<String> {
        val (accountKey, stakeKey) = scanKeys()
        return try {
            CardanoAddressWindow.deriveRange(accountKey, stakeKey, role, start, count)
        } finally {
            accountKey.fill(0)
            stakeKey.fill(0)
        }
    }

    fun preprodDiscoveryAddresses(role: Int, start: Int, count: Int): List<String> {
        val (accountKey, stakeKey) = scanKeys()
        return try {
            CardanoAddressWindow.derivePreprodRange(accountKey, stakeKey, role, start, count)
        } finally {
            accountKey.fill(0)
            stakeKey.fill(0)
        }
    }

    fun paymentAddresses(indices: Int): List<String> {
        CardanoAccountPolicy.paymentWindow(indices, indices)
        // Roles 0 and 1 are each derived in batches of at most 20: with 45 indices, the starts are
        // 0, 20 and 40, the counts 20, 20 and 5, and the result holds 90 addresses.
        return (0..1).flatMap { role ->
            (0..<indices step 20).flatMap { start ->
                discoveryAddresses(role, start, minOf(20, indices - start))
            }
        }
    }

    @Synchronized
    override fun close() {
        publicKey.fill(0)
        stakeKey?.fill(0)
        accountKey?.fill(0)
        // Dropping the binding makes belongsTo return false afterwards.
        source = null
        closed = true
    }

    override fun toString(): String = "CardanoLocalIdentity(redacted)"
}
