/*
 * Wraps a phone number in E.164 form. It can only be built through parse, which normalizes input
 * with SmsRecipient and returns null when normalizing fails or the result lacks a leading plus.
 */
package com.renvotro.midnightmessenger.accounts

import com.renvotro.midnightmessenger.carrier.SmsRecipient

/**
 * Minimal account phone validation.
 *
 * Only formatting/E.164 validation happens here.
 */
class AccountPhoneNumber private constructor(
    val e164: String,
) {

    /**
     * Hides the digits whenever the object is turned into a string.
     */
    override fun toString(): String = "AccountPhoneNumber(redacted)"

    companion object {
        fun parse(input: String): AccountPhoneNumber? {
            val e164 = SmsRecipient.normalize(input)
                ?.takeIf { it.startsWith('+') }
                ?: return null
            return AccountPhoneNumber(e164)
        }
    }
}
