/*
 * Holds the stored fields of an MMS history entry, builds a combined display string and keeps
 * content out of toString.
 */
package com.renvotro.midnightmessenger.carrier

data class MmsHistoryContent(
    val text: String,
    val subject: String,
    val sender: String,
    val parts: List<MmsHistoryPart>,
    val limited: Boolean = false,
) {
    /**
     * The subject comes before the text, blanks are dropped and duplicates are merged, so subject
     * "Hi" and text "Hi" show just "Hi".
     */
    val displayText: String
        get() = listOf(subject, text)
            .filter(String::isNotBlank)
            .distinct()
            .joinToString("\n")

    override fun toString(): String = "MmsHistoryContent(redacted)"
}
