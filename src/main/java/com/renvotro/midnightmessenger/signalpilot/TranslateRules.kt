package com.renvotro.midnightmessenger.signalpilot

object TranslateRules {
    // Number of a contact's most recent messages considered.
    const val LOOK_BACK = 8

    // Letters needed before text counts as detectable.
    const val MINIMUM_LETTERS = 6

    /**
     * The most common language among a contact's last LOOK_BACK messages, ties going to the one heard
     * most recently; null when none is known or it is ours.
     */
    fun otherLanguage(
        theirs: List<String?>,
        mine: String,
    ): String? {
        // Window is cut before nulls are removed, so unknown messages still use slots. Eight
        // messages with six unknown leave two votes.
        val recent = theirs.takeLast(LOOK_BACK).filterNotNull()
        if (recent.isEmpty()) return null
        val votes = recent.groupingBy { it }.eachCount()
        // associate keeps the last write, so each language maps to its latest index. [es, fr, es,
        // fr] ties at 2, and fr wins with index 3.
        val latest = recent.withIndex().associate { it.value to it.index }
        // recent is non-empty here, so a maximum always exists.
        val theirLanguage =
            votes.entries
                .maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenBy { latest.getValue(it.key) })!!
                .key
        // Returns null when the majority matches mine, even if a minority differs.
        return theirLanguage.takeIf { it != mine }
    }

    /**
     * Every language in play: the known other languages plus mine.
     */
    fun languages(
        mine: String,
        others: List<String?>,
    ): Set<String> = others.filterNotNull().toSet() + mine

    /** True when the plain segments of the text hold at least MINIMUM_LETTERS letters. */
    fun detectable(text: String): Boolean =
        TranslationShield
            .segments(text)
            .filterIsInstance<TranslationShield.Segment.Plain>()
            .joinToString("") { it.text }
            .codePoints()
            .filter(Character::isLetter)
            .count() >= MINIMUM_LETTERS

    /**
     * True only the first time at least two languages are in play.
     */
    fun celebrates(
        alreadyShown: Boolean,
        languages: Int,
    ): Boolean = !alreadyShown && languages >= 2
}
