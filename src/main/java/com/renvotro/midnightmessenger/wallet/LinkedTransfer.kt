/*
 * Carries one transfer request as strings; toString hides all fields from logs.
 */
package com.renvotro.midnightmessenger.wallet

data class LinkedTransfer(
    val id: String,
    val status: String,
    val amount: String,
    val recipient: String,
    val asset: String
) {
    override fun toString(): String = "LinkedTransfer(redacted)"
}
