/*
 * Derives Cardano keys from 32 bytes of vault entropy along the CIP-1852 path
 * 1852'/1815'/0'/role/index and uses them to produce public keys and Ed25519 extended signatures.
 * Each derivation wipes every private key and chain code once the next key has been derived from
 * it. A finally block then wipes the last pair, so callers get back only copied public bytes or
 * signatures.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.api.impl.EdDSASigningProvider
import com.bloxbean.cardano.client.crypto.bip32.HdKeyGenerator
import com.bloxbean.cardano.client.crypto.bip32.HdKeyPair

object CardanoKeyOperations {

    /**
     * The first three steps are hardened and role and index are not; role 0 gives the payment key
     * and role 2 the stake key.
     */
    private fun <T> paymentKey(secret: VaultSecret, role: Long = 0L, index: Long = 0L, consume: (HdKeyPair) -> T): T =
        secret.consume { entropy ->
            require(entropy.size == 32)
            val generator = HdKeyGenerator()
            var pair = generator.getRootKeyPairFromEntropy(entropy)
            try {
                listOf(1852L to true, 1815L to true, 0L to true, role to false, index to false)
                    .forEach { (part, harden) ->
                        val next = generator.getChildKeyPair(pair, part, harden)
                        // The parent is wiped only after the child is built from it, because
                        // wiping it earlier would derive the child from zeros.
                        pair.privateKey.keyData.fill(0); pair.privateKey.chainCode.fill(0); pair = next
                    }
                // consume runs before the finally block wipes the pair, so it must copy out
                // anything it keeps.
                consume(pair)
            } finally { pair.privateKey.keyData.fill(0); pair.privateKey.chainCode.fill(0) }
        }

    fun publicPaymentKey(secret: VaultSecret): ByteArray =
        paymentKey(secret) { it.publicKey.keyData.copyOf() }

    private fun accountPublicKey(secret: VaultSecret): ByteArray = secret.consume { entropy ->
        require(entropy.size == 32)
        val generator = HdKeyGenerator()
        var pair = generator.getRootKeyPairFromEntropy(entropy)
        try {
            listOf(1852L, 1815L, 0L).forEach { part ->
                val next = generator.getChildKeyPair(pair, part, true)
                pair.privateKey.keyData.fill(0); pair.privateKey.chainCode.fill(0); pair = next
            }
            // Stops at the account level and returns its public key followed by its chain code.
            pair.publicKey.keyData + pair.publicKey.chainCode
        } finally { pair.privateKey.keyData.fill(0); pair.privateKey.chainCode.fill(0) }
    }

    fun publicAccount(secret: VaultSecret): CardanoLocalIdentity = secret.consume {
        // Each of the three derivations gets its own copy of the entropy in a fresh VaultSecret.
        val paymentKey = publicPaymentKey(VaultSecret(it.copyOf()))
        try {
            val stakeKey = paymentKey(VaultSecret(it.copyOf()), 2L) { pair -> pair.publicKey.keyData.copyOf() }
            // If a later derivation fails, keys already derived are zeroed before the exception is
            // rethrown.
            try {
                CardanoLocalIdentity(paymentKey, stakeKey, accountPublicKey(VaultSecret(it.copyOf())))
            } catch (e: Exception) { stakeKey.fill(0); throw e }
        } catch (e: Exception) { paymentKey.fill(0); throw e }
    }

    fun paymentWitness(secret: VaultSecret, hash: ByteArray, role: Int = 0, index: Int = 0): CardanoPaymentWitness {
        // Rejects hashes that are not 32 bytes and paths that CardanoAccountPolicy refuses,
        // closing the secret before throwing.
        if (hash.size != 32 || !CardanoAccountPolicy.paymentPath(role, index)) { secret.close(); throw IllegalStateException("Invalid signing request") }
        return paymentKey(secret, role.toLong(), index.toLong()) {
            CardanoPaymentWitness(it.publicKey.keyData.copyOf(), EdDSASigningProvider().signExtended(hash, it.privateKey.keyData))
        }
    }

    fun signTransactionHash(secret: VaultSecret, hash: ByteArray): ByteArray {
        if (hash.size != 32) { secret.close(); throw IllegalStateException("Invalid transaction hash length") }
        // Always signs with the key at role 0, index 0.
        return paymentKey(secret) {
            EdDSASigningProvider().signExtended(hash, it.privateKey.keyData)
        }
    }
}
