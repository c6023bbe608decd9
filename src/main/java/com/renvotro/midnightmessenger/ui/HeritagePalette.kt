package com.renvotro.midnightmessenger.ui

/**
 * The heritage palette's colours as ARGB values, named by role rather than written
 * as raw colours at each screen.
 */
internal object HeritagePalette {
    /**
     * These are Long because 0xFF1F3A5F, with alpha in the top byte, exceeds Int.MAX_VALUE.
     */
    const val AIRMAIL_NAVY: Long = 0xFF1F3A5F
    const val OXBLOOD: Long = 0xFF9E3A33
    const val BRASS: Long = 0xFF3F7F7A
    const val PAR_AVION_RED: Long = 0xFFB23A32
    const val PAR_AVION_BLUE: Long = 0xFF2D4E7E
    const val WAX: Long = 0xFFA8403A

    // Text on dark grounds.
    const val DARK_TEXT: Long = 0xFFE6E8EB
    const val DARK_MUTED: Long = 0xFFA7B0B8
    const val DARK_ERROR: Long = 0xFFE8877D

    // Statuses.
    const val DARK_SUCCESS: Long = 0xFF9DB487

    const val LIGHT_SECONDARY: Long = 0xFF2F6A65
    /**
     * This has the same value as WAX but is its own literal, so editing WAX leaves it unchanged.
     */
    const val LIGHT_ERROR: Long = 0xFFA8403A
    const val LIGHT_SUCCESS: Long = 0xFF3E6A39

    // Tonal "on" colours and the remaining dark-side roles.
    const val DARK_ON_SECONDARY: Long = 0xFF0F1620
    /**
     * This is an alias, so changing DARK_ON_SECONDARY also changes DARK_ON_PRIMARY.
     */
    const val DARK_ON_PRIMARY: Long = DARK_ON_SECONDARY
    const val DARK_ON_TERTIARY: Long = 0xFF2A0B08
    const val DARK_SECONDARY: Long = 0xFF6FB8AF
    const val DARK_TERTIARY: Long = 0xFFD98A80
    const val DARK_OUTLINE: Long = 0xFF6E7C8C
    const val DARK_OUTLINE_VARIANT: Long = 0xFF263347
}
