/*
 * Turns a writing-style profile and its enabled flag into one line of eight pipe-separated fields,
 * and parses that line back while checking the version and the value ranges.
 */
package com.renvotro.midnightmessenger.ai

object WritingStyleProfileCodec {
    const val VERSION = 1

    fun encode(enabled: Boolean, profile: WritingStyleProfile): String {
        return listOf(
            VERSION,
            if (enabled) 1 else 0,
            profile.sampleCount,
            profile.totalCharacters,
            profile.exclamationSamples,
            profile.questionSamples,
            profile.emojiSamples,
            profile.greetingSamples,
        ).joinToString("|")
    }

    fun decode(value: String): Pair<Boolean, WritingStyleProfile> {
        val parts = value.split('|')
        // Throws IllegalArgumentException unless there are exactly eight fields. A non-numeric
        // field makes toInt or toLong throw NumberFormatException.
        require(parts.size == 8)
        require(parts[0].toInt() == VERSION)
        // Only "1" or "0" are accepted for the flag. Any other text throws IllegalStateException.
        val enabled = when (parts[1]) {
            "1" -> true
            "0" -> false
            else -> error("Invalid setting")
        }
        val profile = WritingStyleProfile(
            sampleCount = parts[2].toInt(),
            totalCharacters = parts[3].toLong(),
            exclamationSamples = parts[4].toInt(),
            questionSamples = parts[5].toInt(),
            emojiSamples = parts[6].toInt(),
            greetingSamples = parts[7].toInt(),
        )
        require(profile.sampleCount in 0..10_000)
        require(profile.totalCharacters in 0L..20_000_000L)
        // Each feature count must lie between zero and sampleCount. For example, with 5 samples an
        // emojiSamples of 6 is rejected.
        require(
            listOf(profile.exclamationSamples, profile.questionSamples, profile.emojiSamples, profile.greetingSamples)
                .all { it in 0..profile.sampleCount },
        )
        return enabled to profile
    }
}
