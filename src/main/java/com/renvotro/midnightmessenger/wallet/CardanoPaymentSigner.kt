/*
 * Carries a signer's role, index and credential, while toString hides all three.
 */
package com.renvotro.midnightmessenger.wallet

data class CardanoPaymentSigner internal constructor(
    val role: Int,
    val index: Int,
    val credential: String,
) {
    override fun toString() = "CardanoPaymentSigner(redacted)"
}
