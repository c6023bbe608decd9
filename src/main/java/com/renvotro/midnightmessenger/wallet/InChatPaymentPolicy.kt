/*
 * Validates in-chat transfer requests and gates quote submission; auto-approval is always refused.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal
import java.time.Instant

object InChatPaymentPolicy {
    fun mayAutoApprove(): Boolean = false

    /**
     * Checks run in order, so a zero amount reports InvalidAmount even with an empty recipient
     * commitment.
     */
    fun validate(request: InChatTransferRequest): PaymentValidation = when {
        request.amount <= BigDecimal.ZERO -> PaymentValidation.InvalidAmount
        request.amount > request.asset.balance -> PaymentValidation.InsufficientBalance
        request.recipientShieldedAddressCommitment.isEmpty() -> PaymentValidation.UnverifiedRecipient
        else -> PaymentValidation.Valid
    }

    /**
     * Needs biometric approval, now strictly before expiresAt, and a request that still validates.
     */
    fun canSubmit(quote: InChatTransferQuote, now: Instant, biometricApproved: Boolean): Boolean =
        biometricApproved && now < quote.expiresAt && validate(quote.request) == PaymentValidation.Valid
}
