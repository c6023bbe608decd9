/*
 * Reply tone presets, each pairing a wire string with a phrase describing that tone's style.
 */
package com.renvotro.midnightmessenger.personalai

enum class PersonalAiPreset(val wire: String, val describes: String) {
    FRIENDLY("friendly", "warm and kind, complete sentences, an occasional exclamation mark"),
    CASUAL("casual", "relaxed and informal, contractions, lowercase is fine"),
    PROFESSIONAL("professional", "polite, clear and precise, no slang, no emoji"),
    BRIEF("brief", "very short, a few words or one sentence, no filler"),
    PLAYFUL("playful", "light and funny, emoji welcome, upbeat");

    companion object {
        /**
         * Exact, case-sensitive match; null, unknown or differently cased input such as "Casual"
         * yields FRIENDLY.
         */
        fun from(wire: String?) = entries.firstOrNull { it.wire == wire } ?: FRIENDLY
    }
}
