/*
 * Declares the asynchronous quote-then-send contract for in-chat transfers, reporting failures
 * through Result.
 */
package com.renvotro.midnightmessenger.wallet

interface InChatPaymentService {
    suspend fun quote(request: InChatTransferRequest): Result<InChatTransferQuote>
    suspend fun send(quote: InChatTransferQuote, biometricApproved: Boolean): Result<String>
}
