/*
 * Pairs a raw number with its label; recipient normalizes the number again on every access and may
 * be null.
 */
package com.renvotro.midnightmessenger.contacts

import com.renvotro.midnightmessenger.carrier.SmsRecipient

class ContactNumberChoice(val number: String, val label: String) {
    val recipient: String? get() = SmsRecipient.normalize(number)
    override fun toString() = "ContactNumberChoice(redacted)"
}
