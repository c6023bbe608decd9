/*
 * Holds one MMS part's MIME type and bytes, and toString hides both.
 */
package com.renvotro.midnightmessenger.carrier

class MmsWirePart(val mime: String, val bytes: ByteArray) {
    override fun toString() = "MmsWirePart(redacted)"
}
