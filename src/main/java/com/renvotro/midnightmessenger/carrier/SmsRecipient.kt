/*
 * Folds Unicode digits and spaces, accepts only dialable punctuation, and returns just the digits
 * with an optional leading plus.
 */
package com.renvotro.midnightmessenger.carrier

/** Normalizes phone-number recipients; returns null for anything else. */
object SmsRecipient {
    fun normalize(input: String): String? {
        if (input.length > 64 || input.any { it == '\n' || it == '\r' || it == '\t' }) return null
        val folded = input.trim().map {
            when {
                // Any Unicode decimal digit becomes its ASCII digit, so an Arabic-Indic five
                // becomes '5'.
                it.isDigit() -> '0' + it.digitToInt(10)
                it.isWhitespace() || it == '\u00A0' || it == '\u202F' -> ' '
                else -> it
            }
        }.joinToString("")
        if (folded.isEmpty() || folded.length > 64 || folded.any { it !in "0123456789+ ()-." }) return null
        // A leading 00 becomes a plus, so "0044 20" becomes "+4420".
        val digits = folded.filter { it in "0123456789+" }.let { if (it.startsWith("00")) "+" + it.drop(2) else it }
        val body = digits.removePrefix("+")
        if (body.any { it !in '0'..'9' }) return null
        // After a plus the number may not start with zero.
        if (digits.startsWith('+') && body.startsWith('0')) return null
        val min = if (digits.startsWith('+')) 7 else 3
        // Accepts 7 to 15 digits with a plus, or 3 to 15 without.
        return digits.takeIf { body.length in min..<16 }
    }
}
