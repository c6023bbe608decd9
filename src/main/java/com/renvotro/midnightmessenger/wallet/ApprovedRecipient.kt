/*
 * Holds an approved recipient whose toString prints none of its fields.
 */
package com.renvotro.midnightmessenger.wallet

data class ApprovedRecipient(val id: String, val name: String, val group: String, val asset: String, val address: String) {
    override fun toString() = "ApprovedRecipient(redacted)"
}
