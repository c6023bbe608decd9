/*
 * Carries a selection, its positional arguments and a sort order, keeping them out of toString.
 */
package com.renvotro.midnightmessenger.carrier

class SmsHistoryQuery(val selection: String, val arguments: Array<String>, val order: String) {
    override fun toString(): String = "SmsHistoryQuery(redacted)"
}
