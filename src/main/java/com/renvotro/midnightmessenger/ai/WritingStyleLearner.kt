/*
 * Screens each message before it may shape the writing-style profile, then folds an accepted
 * message into the profile's running counts. decision checks the switch, a trimmed length of 2 to
 * 2000 characters, and sensitive content. observe calls decision itself and throws unless the
 * result is LEARN, so callers check decision first. Only counts and lengths are kept, not the
 * text.
 */
package com.renvotro.midnightmessenger.ai

object WritingStyleLearner {
    fun decision(enabled: Boolean, message: String): LearningDecision = when {
        !enabled -> LearningDecision.DISABLED
        message.trim().length < 2 -> LearningDecision.TOO_SHORT
        message.trim().length > 2000 -> LearningDecision.TOO_LONG
        // Sensitive means a listed keyword, six or more digits in a row, a web link, an email-like
        // address, or a recovery-like word list; the leading (?i) also covers the email part.
        sensitive.containsMatchIn(message.trim()) || looksLikeRecoveryWords(message.trim()) -> LearningDecision.SENSITIVE
        else -> LearningDecision.LEARN
    }

    fun observe(profile: WritingStyleProfile, message: String): WritingStyleProfile {
        require(decision(true, message) == LearningDecision.LEARN)
        val text = message.trim()
        // At MAX_SAMPLES the same profile comes back unchanged.
        if (profile.sampleCount >= WritingStyleProfile.MAX_SAMPLES) return profile
        return profile.copy(
            sampleCount = profile.sampleCount + 1,
            totalCharacters = profile.totalCharacters + text.length,
            exclamationSamples = profile.exclamationSamples + if ('!' in text) 1 else 0,
            questionSamples = profile.questionSamples + if ('?' in text) 1 else 0,
            emojiSamples = profile.emojiSamples + if (emoji.containsMatchIn(text)) 1 else 0,
            greetingSamples = profile.greetingSamples + if (greeting.containsMatchIn(text)) 1 else 0,
        )
    }

    private val sensitive = Regex(
        pattern = """(?i)\b(recovery phrase|seed phrase|private key|password|passcode|social security|ssn|account number|routing number)\b|\b\d{6,}\b|https?://|[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}""",
    )
    private val emoji = Regex("""[\x{1F300}-\x{1FAFF}\x{2600}-\x{27BF}]""")
    private val greeting = Regex("""(?i)^(hi|hey|hello|good morning|good afternoon|good evening|thanks|thank you)\b""")

    /** A bare list of 12–24 plain words without punctuation looks like a recovery phrase. */
    private fun looksLikeRecoveryWords(message: String): Boolean {
        // For example, twelve letter-only words and no punctuation give true; one comma gives
        // false. Tokens with digits or symbols are not counted as words.
        val words = message.split(Regex("""\s+""")).filter { it.matches(Regex("""[A-Za-z]+""")) }
        return words.size in setOf(12, 15, 18, 21, 24) && message.none { it in ".,!?;:" }
    }
}
