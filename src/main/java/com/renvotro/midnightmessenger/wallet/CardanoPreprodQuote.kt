/*
 * Holds one fee quote's figures; it stays current from checkedAt through the next 120,000 ms, and
 * never before checkedAt.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

class CardanoPreprodQuote internal constructor(
    val recipient: String,
    val amount: BigInteger,
    val fee: BigInteger,
    val change: BigInteger,
    val inputCount: Int,
    val assetCount: Int,
    val checkedAt: Long,
) {
    fun current(now: Long) = now >= checkedAt && now - checkedAt <= 120_000L

    override fun toString(): String = "CardanoPreprodQuote(redacted)"
}
