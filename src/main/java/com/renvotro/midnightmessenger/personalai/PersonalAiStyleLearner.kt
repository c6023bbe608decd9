package com.renvotro.midnightmessenger.personalai

/**
 * On-device style learning from the texts the user sends: counts of
 * samples, words, emoji, lowercase starts, exclamations and trailing
 * periods, plus recent short examples and common openers.
 */
object PersonalAiStyleLearner {

    private val emoji = Regex("[\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}]")
    private val openerWords = setOf("hey", "hi", "hello", "yo", "hiya", "morning", "sup", "ola", "hola")

    /** The updated signal after observing [texts], stamped [now]. */
    fun learn(
        texts: List<String>,
        into: PersonalAiLearnedStyle?,
        now: Long
    ): PersonalAiLearnedStyle {
        var style = into ?: PersonalAiLearnedStyle()
        for (raw in texts) {
            val text = raw.trim()
            // Lengths are checked after trimming. Texts under 2 or over 2000 chars change no
            // counter.
            if (text.length < 2 || text.length > 2000) continue
            // Sensitive or blocked-topic texts are never learned from.
            if (
                PersonalAiTopicGuard.isSensitive(text) ||
                PersonalAiTopicGuard.blockedTopic(text) != null
            ) {
                continue
            }

            val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            // The first word is lowercased and stripped of edge punctuation, so "Hey!" counts as
            // the opener "hey".
            val first = words.firstOrNull()?.lowercase()?.trim { !it.isLetterOrDigit() }
            // Every accepted text adds to the counts. Only texts up to 160 chars that aren't
            // already kept join examples, and the oldest example is dropped past 12.
            style = style.copy(
                samples = style.samples + 1,
                totalWords = style.totalWords + words.size,
                withEmoji = style.withEmoji + if (emoji.containsMatchIn(text)) 1 else 0,
                lowercaseStart = style.lowercaseStart +
                    if (text[0].isLetter() && text[0].isLowerCase()) 1 else 0,
                exclamation = style.exclamation + if ('!' in text) 1 else 0,
                endsWithPeriod = style.endsWithPeriod + if (text.endsWith(".")) 1 else 0,
                examples = if (text.length <= 160 &&
                    text !in style.examples
                ) {
                    (style.examples + text).takeLast(12)
                } else {
                    style.examples
                },
                openers = if (first != null && first in openerWords) {
                    style.openers + (first to (style.openers[first] ?: 0) + 1)
                } else {
                    style.openers
                }
            )
        }
        // The timestamp is set even when every text was skipped.
        return style.copy(updatedAt = now)
    }
}
