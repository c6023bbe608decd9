package com.renvotro.midnightmessenger.contacts

/**
 * The toString override hides both the number and the contact.
 */
internal class FrequentPerson(val number: String, val contact: PhoneContact?) {
    override fun toString() = "FrequentPerson(redacted)"
}
