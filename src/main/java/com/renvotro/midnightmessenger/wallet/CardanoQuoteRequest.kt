package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

/** A payment to review: the recipient address and the amount in base units. */
data class CardanoQuoteRequest(
    val recipient: String,
    val amount: BigInteger,
) {
    override fun toString(): String = "CardanoQuoteRequest(redacted)"
}
