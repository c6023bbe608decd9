/*
 * Builds reply suggestions and draft rewrites from fixed phrase lists and regex rules, with no
 * model involved, adjusted by a WritingStyleProfile. replySuggestions screens the incoming text
 * first (empty, over 2,000 characters, or SENSITIVE from WritingStyleLearner), then matches
 * keyword rules and falls back to quickReplies. rewrite collapses whitespace and then applies one
 * of three styles. Each emoji test asks whether emojiSamples is at least a quarter of sampleCount.
 */
package com.renvotro.midnightmessenger.ai

object LocalTextAssistant {
    fun quickReplies(profile: WritingStyleProfile = WritingStyleProfile()): List<String> = when {
        !profile.ready -> listOf("Sounds good!", "Thank you!", "I'll get back to you soon.")
        // The length check runs before the emoji check, so a profile with averageCharacters 30
        // gets the plain terse set even when every sample had emoji.
        profile.averageCharacters <= 35 -> listOf("Sounds good", "Thanks!", "Will do.")
        (profile.emojiSamples * 4) >= profile.sampleCount -> listOf(
            "Sounds great! 😊",
            "Thank you!",
            "I'll check and get back to you."
        )
        else -> listOf(
            "That sounds good to me.",
            "Thank you—I appreciate it.",
            "I'll take a look and follow up soon."
        )
    }

    fun rewrite(
        input: String,
        style: DraftStyle,
        profile: WritingStyleProfile = WritingStyleProfile()
    ): String {
        // Trims the input and collapses every whitespace run to one space, so "  ok \n then "
        // becomes "ok then"; all-blank input returns "" before any style runs.
        val text = input.trim().replace(Regex("\\s+"), " ")
        if (text.isEmpty()) return ""
        return when (style) {
            DraftStyle.SHORTER -> text.replace(Regex("(?i)\\b(I just wanted to|I wanted to)\\s+"), "")
                .replace(Regex("(?i)\\b(really|very|basically|actually)\\s+"), "")
                .replaceFirstChar { it.uppercase() }
            DraftStyle.WARMER -> {
                // Text already opening with "thanks" in any case is only capitalized and
                // punctuated, which avoids output like "Thanks — thanks".
                if (text.startsWith("thanks", true)) return text.sentence()
                val lower = text.replaceFirstChar { it.lowercase() }
                val emoji = profile.ready && profile.emojiSamples * 4 >= profile.sampleCount
                "Thanks — $lower${if (emoji) " 😊" else ""}"
            }
            // Each comma or semicolon, with any spaces around it, becomes ", ", so "ok ;see you"
            // becomes "Ok, see you.".
            DraftStyle.CLEARER -> text.replace(Regex("\\s*[,;]\\s*"), ", ")
                .sentence()
        }
    }

    fun replySuggestions(
        incoming: String,
        profile: WritingStyleProfile = WritingStyleProfile()
    ): ReplySuggestions {
        val message = incoming.trim()
        if (message.isEmpty()) return ReplySuggestions(
            ReplySuggestionDecision.EMPTY,
            explanation = "There is no text to reply to."
        )
        if (message.length > 2_000) return ReplySuggestions(
            ReplySuggestionDecision.TOO_LONG,
            explanation = "Select a shorter message for reply ideas."
        )
        if (WritingStyleLearner.decision(true, message) == LearningDecision.SENSITIVE) {
            return ReplySuggestions(
                ReplySuggestionDecision.SENSITIVE,
                explanation = "Reply ideas are hidden because this message may contain sensitive information."
            )
        }
        val normalized = message.lowercase()
        val friendly = profile.ready && profile.emojiSamples * 4 >= profile.sampleCount
        // The first matching rule wins, so a question that also says thanks gets question replies;
        // the greeting rule is anchored to the start of the message.
        val base = when {
            message.contains('?') && normalized.contains(Regex("\\b(when|what time|which day|available|free)\\b")) -> listOf(
                "Let me check and get back to you.",
                "What time works best for you?",
                "Yes, that should work for me."
            )
            message.contains('?') -> listOf(
                "Yes, that sounds good.",
                "Let me check and get back to you.",
                "Can you tell me a little more?"
            )
            normalized.contains(Regex("\\b(thank you|thanks|appreciate)\\b")) -> listOf(
                "You're welcome!",
                "Of course—happy to help.",
                "Anytime!"
            )
            normalized.contains(Regex("^(hi|hey|hello|good morning|good afternoon|good evening)\\b")) -> listOf(
                "Hey! Good to hear from you.",
                "Hi! How are you?",
                "Hello! What's up?"
            )
            normalized.contains(Regex("\\b(confirmed|sounds good|see you|done|finished|approved)\\b")) -> listOf(
                "Perfect, thank you!",
                "Sounds good to me.",
                "Great—see you then."
            )
            else -> quickReplies(profile)
        }
        // An emoji is added only to replies that don't end in ! or ?; distinct and take(3) then
        // cap the list at three.
        val personalized = base.map { reply ->
            if (friendly && reply.last() !in "!?") "$reply 😊" else reply
        }.distinct().take(3)
        return ReplySuggestions(
            ReplySuggestionDecision.ALLOW,
            personalized,
            "Created privately on this phone. Tap one to place it in your draft."
        )
    }

    /**
     * Capitalizes the text and adds a period unless it already ends in ., ! or ?; last() throws on
     * an empty string, so callers pass non-empty text.
     */
    private fun String.sentence(): String =
        replaceFirstChar { it.uppercase() }.let { if (it.last() !in ".!?") "$it." else it }
}
