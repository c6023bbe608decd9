/*
 * Payment check outcomes: valid, or one of three rejection reasons.
 */
package com.renvotro.midnightmessenger.wallet

enum class PaymentValidation { Valid, InvalidAmount, InsufficientBalance, UnverifiedRecipient }
