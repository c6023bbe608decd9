/*
 * Normalizes through SmsRecipient, else accepts a trimmed input of exactly two digits.
 */
package com.renvotro.midnightmessenger.calling

import com.renvotro.midnightmessenger.carrier.SmsRecipient

object PhoneNumber {
    fun normalize(input: String): String? =
        SmsRecipient.normalize(input) ?: input.trim().takeIf { it.matches(Regex("[0-9]{2}")) }
}
