/*
 * Holds a public key and a signature; close zeroes both arrays in place, and toString hides them.
 */
package com.renvotro.midnightmessenger.wallet

class CardanoPaymentWitness(
    val publicKey: ByteArray,
    val signature: ByteArray,
) : AutoCloseable {
    override fun close() {
        publicKey.fill(0)
        signature.fill(0)
    }

    override fun toString() = "CardanoPaymentWitness(redacted)"
}
