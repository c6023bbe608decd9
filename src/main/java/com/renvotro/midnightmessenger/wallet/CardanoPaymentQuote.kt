/*
 * Holds a checked Cardano payment quote with BigInteger amounts, input, address and witness
 * counts, and an optional review hash and plan.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

class CardanoPaymentQuote internal constructor(
    val recipient: String,
    val amount: BigInteger,
    val fee: BigInteger,
    val recipientAda: BigInteger,
    val changeAda: BigInteger,
    val inputCount: Int,
    val otherAssetCount: Int,
    val checkedAt: Long,
    val addressCount: Int = 2,
    val selectedInputCount: Int = inputCount,
    val witnessCount: Int = 1,
    val reviewHash: String? = null,
    internal val plan: CardanoTransferPlan? = null,
    val historyEmptyAddresses: Int = 0,
) {
    /**
     * For example, checkedAt 1,000 is current for now 1,000 through 121,000, and never for an
     * earlier now.
     */
    fun current(now: Long) = now >= checkedAt && now - checkedAt <= 120_000L

    override fun toString() = "CardanoPaymentQuote(redacted)"
}
