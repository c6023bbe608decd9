/*
 * Pairs a number with an optional contact; toString hides both.
 */
package com.renvotro.midnightmessenger.contacts

class FrequentPerson(val number: String, val contact: PhoneContact?) {
    override fun toString() = "FrequentPerson(redacted)"
}
