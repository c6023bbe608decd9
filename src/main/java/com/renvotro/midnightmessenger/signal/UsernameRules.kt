package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * The shape rules for a username: 3–32 characters of A–Z a–z 0–9, "_" and ".",
 * with no dot at either end and no two dots together.
 */
object UsernameRules {

    /** Allowed characters and length, as one regex. */
    private val SHAPE = Regex("^[A-Za-z0-9_.]{3,32}\$")

    val RULE: Int = R.string.onb_username_rule

    /** Normalise what the person is typing: no `@`, no spaces, capped at 32 characters. */
    fun typed(raw: String): String =
        raw.trim()
            .removePrefix("@")
            // A pasted username may carry spaces of its own.
            .filterNot { it.isWhitespace() }
            .take(32)

    /** Usernames are not case-sensitive; the canonical form is lower case. */
    fun canonical(display: String): String = typed(display).lowercase()

    /** True when the input, without surrounding spaces and a leading `@`, fits every rule. */
    fun isValid(display: String): Boolean {
        // Unlike typed, this neither removes inner spaces nor truncates, so "a b c" is invalid.
        val c = display.trim().removePrefix("@")
        return SHAPE.matches(c) && !c.startsWith('.') && !c.endsWith('.') && !c.contains("..")
    }

    /** The string resource naming the first broken rule, or null when there is none or nothing is typed. */
    fun problem(display: String): Int? {
        val c = typed(display)
        return when {
            // Empty input reports no problem, so nothing is shown before typing, yet isValid("")
            // is false.
            c.isEmpty() -> null
            c.length < 3 -> R.string.onb_username_too_short
            // typed already caps the length at 32, so only a bad character can fail here.
            !SHAPE.matches(c) -> R.string.onb_username_bad_chars
            // The first broken rule wins, so ".a" reports too short.
            c.startsWith('.') || c.endsWith('.') -> R.string.onb_username_dot_edge
            c.contains("..") -> R.string.onb_username_double_dot
            else -> null
        }
    }
}
