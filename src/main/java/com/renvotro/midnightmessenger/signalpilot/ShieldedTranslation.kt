package com.renvotro.midnightmessenger.signalpilot

/**
 * Runs an engine over message texts with the parts that [TranslationShield] protects held
 * back. All lines that need translation go to the engine together in one batch.
 */
object ShieldedTranslation {

    /**
     * Returns one text per input, in input order; texts that need no translation come back
     * unchanged. Either engine call returning a different count throws EngineMismatch.
     */
    @Throws(EngineMismatch::class)
    suspend fun translate(
        texts: List<String>,
        engine: suspend (List<String>) -> List<String>,
    ): List<String> {
        val result = texts.toMutableList()
        val protected = texts.map { TranslationShield.protect(it) }
        // When no text needs translation, the engine is never called.
        val toSend = (texts.indices).filter { TranslationShield.needsTranslation(texts[it]) }
        if (toSend.isEmpty()) return result

        val translated = engine(toSend.map { protected[it].text })
        // Replies are matched to toSend by position, so a count mismatch would put translations on
        // the wrong lines.
        if (translated.size != toSend.size) throw EngineMismatch()

        // Lines whose protected parts could not be restored are retried below, split into
        // their word runs.
        val retry = mutableListOf<Int>()
        toSend.forEachIndexed { i, index ->
            val restored = TranslationShield.restore(translated[i], protected[index])
            if (restored != null) result[index] = restored else retry += index
        }
        if (retry.isEmpty()) return result

        // The word runs of every retried line go to the engine together in one call; kept
        // segments and the whitespace around each run stay as they are.
        val words = mutableListOf<String>()
        val lines = retry.map { index ->
            val parts = TranslationShield.segments(texts[index]).map { segment ->
                when (segment) {
                    is TranslationShield.Segment.Kept -> Part(segment.text, -1, "")
                    is TranslationShield.Segment.Plain ->
                        if (!TranslationShield.hasWords(segment.text))
                            Part(segment.text, -1, "")
                        else {
                            // For "  hi there ", lead is "  ", the engine gets "hi there" and
                            // trail is " ".
                            val lead = segment.text.takeWhile { it.isWhitespace() }
                            val trail = segment.text.drop(lead.length).takeLastWhile { it.isWhitespace() }
                            words += segment.text.substring(lead.length, segment.text.length - trail.length)
                            // slot is the run's index in words; -1 marks a part copied as is, with
                            // its whole text in lead.
                            Part(lead, words.lastIndex, trail)
                        }
                }
            }
            index to parts
        }
        val wordTranslated = engine(words)
        if (wordTranslated.size != words.size) throw EngineMismatch()
        for ((index, parts) in lines) {
            // Replies are trimmed so only the original whitespace around each run remains.
            result[index] = parts.joinToString("") { part ->
                if (part.slot < 0) part.lead
                else part.lead + wordTranslated[part.slot].trim() + part.trail
            }
        }
        return result
    }

    class EngineMismatch : Exception("engine returned a different number of texts")

    private data class Part(val lead: String, val slot: Int, val trail: String)
}
