/*
 * Carries one outgoing SMS: target conversation, recipient, body, and optional subscription and
 * part count.
 */
package com.renvotro.midnightmessenger.carrier

data class OutgoingSmsRequest(
    val conversationId: String,
    val recipient: String,
    val body: String,
    val subscriptionId: Int?,
    val expectedParts: Int? = null,
    val usesPhoneDefault: Boolean = false
) {
    /**
     * Hides recipient and body when the request is printed.
     */
    override fun toString() = "OutgoingSmsRequest(redacted)"
}
