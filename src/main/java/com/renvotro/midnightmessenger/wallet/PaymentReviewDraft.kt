/*
 * Holds raw payment form input with capped field lengths and builds a quote request only when the
 * input checks out.
 */
package com.renvotro.midnightmessenger.wallet

import com.bloxbean.cardano.client.address.Address

class PaymentReviewDraft(
    val address: String = "",
    val name: String = "",
    val amount: String = ""
) {
    init {
        require(address.length <= 300 && name.length <= 200 && amount.length <= 22)
    }

    /**
     * Yields null if the amount fails to parse, the address is invalid, or its payment part isn't
     * a key hash. An Address parse exception counts as false.
     */
    internal fun request() = CardanoAmounts.parse(amount)
        ?.takeIf { WalletAddresses.valid("USDCx", address) }
        ?.takeIf { runCatching { Address(address).isPubKeyHashInPaymentPart }.getOrDefault(false) }
        ?.let { CardanoQuoteRequest(address, it) }

    override fun toString() = "PaymentReviewDraft(redacted)"
}
