package com.renvotro.midnightmessenger.personalai

/**
 * Shared post-processing for generated text.
 */
object PersonalAiOutput {
    /** Transcript tags a model tends to leak back when it continues a real exchange. */
    private val labels = listOf("Me:", "Reply:", "Message:", "Answer:", "Rewritten message:", "Draft:")
    private val quotes = listOf('"' to '"', '“' to '”', '\'' to '\'')

    /**
     * Returns the cleaned text, or null when there is nothing usable left.
     */
    fun clean(raw: String, limit: Int = 4000): String? {
        var text = raw
            .replace("<|im_end|>", "")
            .replace("<|endoftext|>", "")
            .trim()
        // Stop if the model starts hallucinating the *other* side of the exchange.
        val whoseTurn = text.indexOf("\nThem:")
        // Needs the preceding newline, so a reply that itself starts with "Them:" is kept.
        if (whoseTurn >= 0) text = text.substring(0, whoseTurn)
        // Remove labels only as exact prefixes, in list order.
        for (label in labels) {
            // No trim between removals, so in "Me: Reply: hi" only "Me:" goes.
            if (text.startsWith(label)) text = text.removePrefix(label)
        }
        text = text.trim()

        // Strip matching surrounding quotation marks. Mixed quote pairs remain untouched.
        for ((open, close) in quotes) {
            // The length check stops a lone quote character counting as both ends.
            if (text.length >= 2 && text.first() == open && text.last() == close) {
                text = text.substring(1, text.length - 1).trim()
            }
        }

        // Applied after cleanup, so the limit counts only the kept text.
        text = text.take(limit)
        return text.ifEmpty { null }
    }
}
