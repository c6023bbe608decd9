/*
 * Result of checking a PIN: valid, or too short, too long, non-numeric or too weak.
 */
package com.renvotro.midnightmessenger.wallet

sealed interface PinValidation {
    data object Valid : PinValidation
    data object TooShort : PinValidation
    data object TooLong : PinValidation
    data object NonNumeric : PinValidation
    data object TooWeak : PinValidation
}
