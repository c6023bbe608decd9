/*
 * Wraps a request with fee display labels and the expiry that canSubmit enforces.
 */
package com.renvotro.midnightmessenger.wallet

import java.time.Instant

data class InChatTransferQuote(
    val request: InChatTransferRequest,
    val networkFeeLabel: String,
    val dustCostLabel: String,
    val expiresAt: Instant,
)
