package com.renvotro.midnightmessenger.personalai

/**
 * Aggregate statistics describing how the user tends to write.
 */
data class PersonalAiLearnedStyle(
    val samples: Int = 0,
    val totalWords: Int = 0,
    val withEmoji: Int = 0,
    val lowercaseStart: Int = 0,
    val exclamation: Int = 0,
    val endsWithPeriod: Int = 0,
    /** A few local excerpts kept as style examples. */
    val examples: List<String> = emptyList(),
    /** How often each opening phrase was used. */
    val openers: Map<String, Int> = emptyMap(),
    val updatedAt: Long = 0L
) {
    /**
     * Zero samples gives 0.0 rather than NaN; 30 words over 4 samples gives 7.5.
     */
    val averageWords: Double get() = if (samples == 0) 0.0 else totalWords.toDouble() / samples
    /**
     * Fraction of samples with the counted trait, e.g. 3 of 12 gives 0.25; 0.0 when there are no
     * samples.
     */
    fun ratio(count: Int): Double = if (samples == 0) 0.0 else count.toDouble() / samples
    /**
     * The two opening phrases this user reaches for most. Only phrases seen at least twice are
     * offered; ties are ordered by phrase.
     */
    val favouriteOpeners: List<String>
        get() = openers.filterValues { it >= 2 }
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(2)
            .map { it.key }
    companion object {
        const val MAX_EXAMPLES = 12
        const val MAX_EXAMPLE_LENGTH = 160
    }
}
