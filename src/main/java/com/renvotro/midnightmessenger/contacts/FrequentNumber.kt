/*
 * Holds one ranked number, its event count and latest timestamp; toString hides all three.
 */
package com.renvotro.midnightmessenger.contacts

internal data class FrequentNumber(
    val number: String,
    val count: Int,
    val lastAt: Long,
) {
    override fun toString() = "FrequentNumber(redacted)"
}
