/*
 * Pairs a number with a Long at; toString hides both values.
 */
package com.renvotro.midnightmessenger.contacts

data class SentContactEvent(val number: String, val at: Long) {
    override fun toString(): String = "SentContactEvent(redacted)"
}
