/*
 * Carries a finished call's details, and toString prints none of its fields.
 */
package com.renvotro.midnightmessenger.calling

class EndedPhoneCall(val label: String, val number: String?, val seconds: Int, val at: Long) {
    override fun toString() = "EndedPhoneCall(redacted)"
}
