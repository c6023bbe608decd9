/*
 * Holds the owner's answers; bounded() returns a copy with each text trimmed, then cut to 40
 * characters for name, greeting and sign-off, or 300 for about and avoid.
 */
package com.renvotro.midnightmessenger.personalai

/** Everything the owner was asked. */
data class PersonalAiAnswers(
    val name: String = "",
    val emoji: PersonalAiEmoji = PersonalAiEmoji.SOMETIMES,
    val length: PersonalAiLength = PersonalAiLength.SHORT,
    val greeting: String = "",
    val signOff: String = "",
    val about: String = "",
    val avoid: String = "",
) {
    /** The answers trimmed and cut to their length limits. */
    fun bounded(): PersonalAiAnswers = copy(
        name = clip(name, MAX_SHORT),
        greeting = clip(greeting, MAX_SHORT),
        signOff = clip(signOff, MAX_SHORT),
        about = clip(about, MAX_LONG),
        avoid = clip(avoid, MAX_LONG),
    )

    companion object {
        const val MAX_SHORT = 40
        const val MAX_LONG = 300

        // Trims before cutting, so spaces don't count against the limit: clip("  Hi there ", 5)
        // gives "Hi th".
        fun clip(text: String, max: Int): String = text.trim().take(max)
    }
}
