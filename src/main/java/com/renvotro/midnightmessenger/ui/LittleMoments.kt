package com.renvotro.midnightmessenger.ui

enum class LittleMoments {
    LIVELY,
    GENTLE,
    OFF;

    /**
     * Matching is by exact, case-sensitive name, so renaming an entry turns stored values into
     * GENTLE.
     */
    companion object {
        /** Unknown / absent values fall back to [GENTLE]. */
        fun from(stored: String?): LittleMoments = entries.firstOrNull { it.name == stored } ?: GENTLE
    }
}
