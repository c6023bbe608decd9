/*
 * Pairs a positive fee with a positive recipient amount and rejects either value, or their sum,
 * above CardanoAmounts.MAX at construction, so totalAda never exceeds that bound.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

class CardanoPaymentCost(
    val fee: BigInteger,
    val recipientAda: BigInteger,
) {
    init {
        require(fee > BigInteger.ZERO && fee <= CardanoAmounts.MAX)
        require(recipientAda > BigInteger.ZERO && recipientAda <= CardanoAmounts.MAX)
        require(fee + recipientAda <= CardanoAmounts.MAX)
    }

    val totalAda: BigInteger
        get() = fee + recipientAda

    override fun toString(): String = "CardanoPaymentCost(redacted)"
}
