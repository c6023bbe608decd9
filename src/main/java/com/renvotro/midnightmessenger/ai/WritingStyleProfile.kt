/*
 * Running tallies from WritingStyleLearner, turned into length and tone labels that read "Still
 * learning" until ten samples exist.
 */
package com.renvotro.midnightmessenger.ai

data class WritingStyleProfile(
    val sampleCount: Int = 0,
    val totalCharacters: Long = 0,
    val exclamationSamples: Int = 0,
    val questionSamples: Int = 0,
    val emojiSamples: Int = 0,
    val greetingSamples: Int = 0,
) {
    val ready: Boolean get() = sampleCount >= MIN_READY_SAMPLES
    /**
     * Integer division: 10 samples totaling 355 characters average 35, which writingLength calls
     * Brief.
     */
    val averageCharacters: Int get() = if (sampleCount == 0) 0 else (totalCharacters / sampleCount).toInt()

    fun writingLength(): String = when {
        !ready -> "Still learning"
        averageCharacters <= 35 -> "Brief"
        averageCharacters <= 120 -> "Conversational"
        else -> "Detailed"
    }

    fun expression(): String = when {
        !ready -> "Still learning"
        // Multiplying instead of dividing: 3 exclamations in 12 samples gives 12 >= 12, so
        // Expressive; questions need a third of samples.
        exclamationSamples * 4 >= sampleCount || emojiSamples * 4 >= sampleCount -> "Expressive"
        questionSamples * 3 >= sampleCount -> "Curious"
        else -> "Calm"
    }

    companion object {
        const val MIN_READY_SAMPLES = 10
        const val MAX_SAMPLES = 10_000
    }
}
