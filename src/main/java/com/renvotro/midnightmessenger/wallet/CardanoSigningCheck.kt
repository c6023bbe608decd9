/*
 * Checks once that the authorized Cipher opens the selected vault envelope into a seed whose
 * payment key signs a fresh challenge and matches the expected reference. The constructor copies
 * the envelope and derives the challenge. check always closes the object and wipes both buffers,
 * so any later call throws.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.crypto.api.impl.EdDSASigningProvider
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher

class CardanoSigningCheck(
    private val store: CardanoVaultStore,
    private val selected: CardanoVaultIndex,
    private val cipher: Cipher,
    envelope: ByteArray,
    private val reference: String,
    private val started: Long
) : AutoCloseable {
    private var closed = false
    private val encrypted = envelope.copyOf()
    /**
     * The challenge is SHA-256 over a labeled prefix holding the reference plus 32 random bytes,
     * and the raw nonce is zeroed after hashing.
     */
    private val challenge: ByteArray = ByteArray(32).let { nonce ->
        SecureRandom().nextBytes(nonce)
        try {
            MessageDigest.getInstance("SHA-256").digest(
                "midnight-select:local-cardano-signing-check:v1:$reference:".toByteArray(Charsets.UTF_8) + nonce
            )
        } finally {
            nonce.fill(0)
        }
    }

    @Synchronized
    fun check(authorized: Cipher, now: Long): Boolean {
        check(!closed) { "Check failed." }
        return try {
            check(authorized === cipher) { "Check failed." }
            // The authorization is accepted for one minute after it started.
            check(now - started in 0L..60_000L) {
                "Check failed."
            }
            val selectedEnvelope = store.readSelected(selected)
            try {
                check(MessageDigest.isEqual(selectedEnvelope, encrypted)) { "Check failed." }
            } finally {
                selectedEnvelope.fill(0)
            }
            val result = WalletVaultEnvelope.open(cipher, encrypted).use { seed ->
                CardanoKeyOperations.paymentWitness(seed, challenge).use { witness ->
                    val matches = CardanoLocalIdentity(witness.publicKey.copyOf()).use { identity ->
                        identity.reference() == reference
                    }
                    // Because && short-circuits, the signature is verified only when the derived
                    // identity matches reference.
                    matches && EdDSASigningProvider().verify(witness.signature, challenge, witness.publicKey)
                }
            }
            // The same vault entry must still be selected after decryption and signing; otherwise
            // this throws instead of returning false.
            check(store.isSelected(selected)) { "Check failed." }
            result
        } finally {
            close()
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        encrypted.fill(0)
        challenge.fill(0)
    }

    override fun toString() = "CardanoSigningCheck(redacted)"
}
