/*
 * Derives bech32 addresses from a 64-byte account public key and a 32-byte stake key. For each
 * role and index it derives a child key and hashes it with Blake2b-224. From that hash it builds a
 * base address and an enterprise address. deriveRange uses network value 1 and derivePreprodRange
 * uses 0. Every intermediate key and hash is zeroed in finally blocks, whether derivation succeeds
 * or throws.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.address.Address
import com.bloxbean.cardano.client.crypto.Blake2bUtil
import com.bloxbean.cardano.client.crypto.bip32.HdKeyGenerator
import com.bloxbean.cardano.client.crypto.bip32.key.HdPublicKey

object CardanoAddressWindow {
    const val INDICES = 20
    /**
     * Roles 0 and 1, times INDICES 20, times two addresses per index gives 80, the size of
     * derive's result.
     */
    const val ADDRESS_COUNT = 80

    fun derive(account: ByteArray, stake: ByteArray): List<String> =
        (0..1).flatMap { deriveRange(account, stake, it, 0, INDICES) }

    fun deriveRange(
        account: ByteArray,
        stake: ByteArray,
        role: Int,
        start: Int,
        count: Int,
    ): List<String> = deriveNetworkRange(account, stake, role, start, count, 1)

    fun derivePreprodRange(
        account: ByteArray,
        stake: ByteArray,
        role: Int,
        start: Int,
        count: Int,
    ): List<String> = deriveNetworkRange(account, stake, role, start, count, 0)

    private fun deriveNetworkRange(
        account: ByteArray,
        stake: ByteArray,
        role: Int,
        start: Int,
        count: Int,
        network: Int
    ): List<String> {
        // The 64 account bytes go to HdPublicKey.fromBytes; only the hash of stake is used.
        require(account.size == 64 && stake.size == 32)
        CardanoAccountPolicy.requireRange(role, start, count)
        val generator = HdKeyGenerator()
        // fromBytes gets a copy, so the caller's array is not handed to the key that is erased in
        // the finally block.
        val scannedAccount = account.copyOf()
        val node = HdPublicKey.fromBytes(scannedAccount)
        val stakeHash = Blake2bUtil.blake2bHash224(stake)
        return try {
            val addresses = mutableListOf<String>()
            val branch = generator.getChildPublicKey(node, role)
            try {
                // This loop covers indices start through start + count - 1.
                for (index in start until start + count) {
                    val key = generator.getChildPublicKey(branch, index)
                    try {
                        val paymentHash = Blake2bUtil.blake2bHash224(key.keyData)
                        try {
                        // Base address (payment + stake) followed by the enterprise address (payment only).
                        addresses += Address(
                            byteArrayOf(network.toByte()) + paymentHash + stakeHash,
                        ).toBech32()
                        addresses += Address(
                            byteArrayOf((0x60 or network).toByte()) + paymentHash,
                        ).toBech32()
                        } finally {
                            paymentHash.fill(0)
                        }
                    } finally {
                        key.erase()
                    }
                }
            } finally {
                branch.erase()
            }
            // Each index adds two addresses, so count 20 must yield 40 distinct strings; any
            // duplicate fails the require.
            addresses.also { scanned ->
                require(scanned.size == count * 2 && scanned.distinct().size == count * 2)
            }
        } finally {
            node.erase()
            stakeHash.fill(0)
        }
    }

    /**
     * Zeroes the key and chain code arrays in place.
     */
    private fun HdPublicKey.erase() {
        keyData.fill(0)
        chainCode.fill(0)
    }
}
