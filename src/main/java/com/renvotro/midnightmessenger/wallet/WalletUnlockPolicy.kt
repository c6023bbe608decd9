/*
 * Holds the PIN and lockout constants and checks a candidate PIN against them without keeping it.
 */
package com.renvotro.midnightmessenger.wallet

object WalletUnlockPolicy {
    const val PIN_MIN_LENGTH = 6
    const val PIN_MAX_LENGTH = 12
    const val MAX_ATTEMPTS_BEFORE_DELAY = 5
    const val RETRY_DELAY_SECONDS = 30
    const val BACKGROUND_LOCK_SECONDS = 30

    /**
     * Checks run in order and the first failure wins, so an empty array is TooShort and "111111"
     * passes length and digits but is TooWeak.
     */
    fun validatePin(pin: CharArray): PinValidation =
        when {
            pin.size < PIN_MIN_LENGTH -> PinValidation.TooShort
            pin.size > PIN_MAX_LENGTH -> PinValidation.TooLong
            pin.any { !it.isDigit() } -> PinValidation.NonNumeric
            pin.toSet().size == 1 -> PinValidation.TooWeak
            else -> PinValidation.Valid
        }
}
