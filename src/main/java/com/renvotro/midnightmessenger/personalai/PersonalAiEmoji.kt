package com.renvotro.midnightmessenger.personalai

/** Emoji frequency setting; unknown values fall back to [SOMETIMES]. */
enum class PersonalAiEmoji(val wire: String) {
    NEVER("never"),
    SOMETIMES("sometimes"),
    OFTEN("often");

    companion object {
        /**
         * Null or an unrecognised string both yield SOMETIMES and never throw.
         */
        fun from(wire: String?): PersonalAiEmoji = entries.firstOrNull { it.wire == wire } ?: SOMETIMES
    }
}
