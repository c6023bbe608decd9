package com.renvotro.midnightmessenger.signalpilot

object UpdateReplies {

    /** The quoted line for a reply to a highlight, kept to one line of at most 120 characters. */
    fun highlightSnippet(text: String?, caption: String?, video: Boolean): String {
        // Falls back from text to caption, then to the media label.
        val rest = text ?: caption ?: if (video) "Video" else "Photo"
        // The 120 limit includes the prefix. Newlines become spaces to keep one line.
        return "Highlight · ${rest.replace('\n', ' ')}".take(120)
    }

    /** The quoted text without its story or highlight prefix, or null when there is no text to show. */
    fun body(snippet: String, unavailable: String): String? =
        if (snippet == unavailable || snippet.isEmpty()) {
            null
        } else {
            // Both separator forms are accepted for story and highlight quotes.
            val prefix = listOf("Story · ", "Story: ", "Highlight · ", "Highlight: ").firstOrNull { p ->
                snippet.startsWith(p)
            }
            // A bare media label after a prefix means the update had no text.
            if (prefix == null) snippet
            else snippet.removePrefix(prefix).takeIf { it != "Photo" && it != "Video" }
        }

    val REACTIONS = listOf("❤️", "😂", "😮", "😢", "👏", "🔥")

    /**
     * Surrounding whitespace is ignored, but the emoji must match exactly.
     */
    fun isReaction(text: String): Boolean = text.trim() in REACTIONS

    fun heading(outgoing: Boolean, text: String): Heading = when {
        outgoing && isReaction(text) -> Heading.YOU_REACTED
        outgoing -> Heading.YOU_REPLIED
        isReaction(text) -> Heading.THEY_REACTED
        else -> Heading.THEY_REPLIED
    }

    enum class Heading { YOU_REPLIED, YOU_REACTED, THEY_REPLIED, THEY_REACTED }
}
