/*
 * Bundles a preset, the owner's answers, an opt-in flag and an optional learned style, and turns
 * them into newline-joined instruction lines. The lines come in a fixed order: preset, length,
 * emoji, any non-empty answer fields, then learned habits.
 */
package com.renvotro.midnightmessenger.personalai

/**
 * What the writing assistant knows about its owner: a preset, their answers,
 * and optionally a style learned from the messages they sent.
 */
data class PersonalAiProfile(
    val preset: PersonalAiPreset = PersonalAiPreset.FRIENDLY,
    val answers: PersonalAiAnswers = PersonalAiAnswers(),
    val learnFromSent: Boolean = false,
    val learned: PersonalAiLearnedStyle? = null
) {
    /** The owner's style as plain lines for the model's instructions. */
    fun styleDescription(): String {
        val lines = mutableListOf<String>()
        lines += "Overall style: ${preset.describes}."
        // Every answer-based line below reads the result of bounded(), not answers directly.
        val a = answers.bounded()
        // This when has no else branch, so each length value needs its own line here.
        lines += when (a.length) {
            PersonalAiLength.SHORT -> "Keep messages short (one or two sentences)."
            PersonalAiLength.MEDIUM -> "Messages are usually a few sentences."
            PersonalAiLength.LONG -> "Messages can be longer and detailed when needed."
        }
        lines += when (a.emoji) {
            PersonalAiEmoji.NEVER -> "Never use emoji."
            PersonalAiEmoji.SOMETIMES -> "Use an emoji only now and then."
            PersonalAiEmoji.OFTEN -> "Emoji are welcome."
        }
        // An empty field adds no line, so a blank answer leaves no placeholder in the
        // instructions.
        if (a.greeting.isNotEmpty()) lines += "A greeting they like: \"${a.greeting}\"."
        if (a.signOff.isNotEmpty()) lines += "A sign-off they like: \"${a.signOff}\"."
        if (a.about.isNotEmpty()) lines += "About them (use only if relevant): ${a.about}"
        if (a.avoid.isNotEmpty()) lines += "Never say or do: ${a.avoid}"

        learned?.let { l ->
            // A learned style is only described once there are enough samples.
            if (l.samples >= 5) {
                // Math.round gives a whole number of words, e.g. 7.5 becomes 8.
                lines += "From their own messages: about ${Math.round(l.averageWords)} words per message."
                // Each threshold is a strict comparison: a ratio of exactly 0.6 adds no lowercase
                // line, and exactly 0.3 adds no period line.
                if (l.ratio(l.lowercaseStart) > 0.6) lines += "They usually start messages in lowercase."
                if (l.ratio(l.endsWithPeriod) < 0.3) lines += "They usually skip the final period."
                if (l.ratio(l.exclamation) > 0.4) lines += "They often use exclamation marks."
                if (l.ratio(l.withEmoji) > 0.4) lines += "They often use emoji."
                if (l.favouriteOpeners.isNotEmpty()) {
                    lines += "They often open with: ${l.favouriteOpeners.joinToString(", ")}."
                }
                if (l.examples.isNotEmpty()) {
                    lines += "Examples of how they write (style only, don't repeat them):"
                    // Only the last six examples are listed, so with ten stored examples the fifth
                    // through tenth appear.
                    l.examples.takeLast(6).forEach { lines += "- $it" }
                }
            }
        }
        // Lines are joined with single newlines and no trailing newline. The prompt builders add
        // their own separator before this text.
        return lines.joinToString("\n")
    }
}
