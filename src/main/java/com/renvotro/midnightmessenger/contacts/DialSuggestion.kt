/*
 * Holds a contact, one of its numbers and a label, with toString hiding all three.
 */
package com.renvotro.midnightmessenger.contacts

class DialSuggestion(val contact: PhoneContact, val number: String, val label: String) {
    override fun toString(): String = "DialSuggestion(redacted)"
}
