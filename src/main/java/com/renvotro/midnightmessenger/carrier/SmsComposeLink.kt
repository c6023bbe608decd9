/*
 * Recipient and optional body for an SMS compose; toString omits both values.
 */
package com.renvotro.midnightmessenger.carrier

data class SmsComposeLink(val recipient: String, val body: String?) {
    override fun toString(): String = "SmsComposeLink(redacted)"
}
