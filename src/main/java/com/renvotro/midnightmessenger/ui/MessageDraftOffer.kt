/*
 * Pairs draft text with its review reason; toString hides the text.
 */
package com.renvotro.midnightmessenger.ui

data class MessageDraftOffer(
    val text: String,
    val reason: DraftReviewReason
) {
    override fun toString(): String = "MessageDraftOffer(reason=$reason, text=redacted)"
}
