/*
 * Holds approved recipients under a revision, and toString prints no names or addresses.
 */
package com.renvotro.midnightmessenger.wallet

data class RecipientBook(val revision: Long = 0, val people: List<ApprovedRecipient> = emptyList()) {
    override fun toString() = "RecipientBook(redacted)"
}
