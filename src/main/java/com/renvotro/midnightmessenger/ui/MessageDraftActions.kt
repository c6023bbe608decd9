/*
 * Turns carrier messages into draft offers. Both kinds of offer pass the same eligibility check.
 * Forward copies the body unchanged but refuses anything over MAX_FORWARD characters. Quote cuts
 * the body to MAX_QUOTE characters and marks the cut with an ellipsis.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMessage

object MessageDraftActions {
    const val MAX_FORWARD = 10_000
    const val MAX_QUOTE = 1_000

    /**
     * True only for a "carrier:" conversation whose suffix parses to a positive Long, with a
     * carrier-prefixed message id and a non-blank body; "carrier:0" fails.
     */
    fun eligible(conversationId: String, message: DisplayMessage): Boolean {
        val carrierId = conversationId.removePrefix("carrier:").toLongOrNull()
        val carrierMessage = message.id.startsWith("carrier-sms:") ||
            message.id.startsWith("carrier-mms:") ||
            message.id.startsWith("local-sms:")
        return conversationId.startsWith("carrier:") &&
            carrierId != null &&
            carrierId > 0L &&
            carrierMessage &&
            message.body.isNotBlank()
    }

    fun forward(conversationId: String, message: DisplayMessage): MessageDraftOffer? =
        message
            .takeIf { eligible(conversationId, it) && it.body.length <= MAX_FORWARD }
            ?.let { MessageDraftOffer(it.body, DraftReviewReason.FORWARD) }

    fun quote(conversationId: String, message: DisplayMessage): MessageDraftOffer? {
        if (!eligible(conversationId, message)) return null
        var excerpt = message.body.take(MAX_QUOTE)
        val lastCharacter = excerpt.lastOrNull()
        // Avoid cutting a surrogate pair in half.
        if (lastCharacter != null && lastCharacter.isHighSurrogate()) {
            excerpt = excerpt.dropLast(1)
        }
        // This is measured before line-ending cleanup and trimming, so only text removed by take
        // or dropLast counts as a cut.
        val truncated = excerpt.length < message.body.length
        excerpt = excerpt
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .trimEnd()
        if (truncated) {
            excerpt += "…"
        }
        val quoted = buildString {
            append("> ")
            // Every continuation line gets the marker as well, and the trailing blank line
            // separates the quote from the reply.
            append(excerpt.replace("\n", "\n> "))
            append("\n\n")
        }
        return MessageDraftOffer(quoted, DraftReviewReason.QUOTED_REPLY)
    }
}
