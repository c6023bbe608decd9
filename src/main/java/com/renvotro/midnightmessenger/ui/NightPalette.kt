package com.renvotro.midnightmessenger.ui

/**
 * Night palette as ARGB colour values.
 */
object NightPalette {
    /**
     * Values are Long because an opaque ARGB literal with a leading 0xFF alpha byte exceeds Int's
     * range.
     */
    const val BACKGROUND = 0xFF0F1620L

    const val SURFACE = 0xFF162030L

    const val RAISED = 0xFF1F2B3DL

    const val HAIRLINE = 0xFF263347L

    // --- Text roles ---

    const val TEXT = 0xFFE6E8EBL

    const val AIRMAIL = 0xFF9DB4D3L

    const val MUTED = 0xFFA7B0B8L

    // --- Brass ---

    const val BRASS = 0xFFE6E8EBL

    const val BRASS_LIGHT = 0xFF6FB8AFL

    /** Foreground for solid brass. */
    const val ON_BRASS = 0xFF0F1620L

    /** Foreground for light brass. */
    const val ON_BRASS_LIGHT = 0xFF0F1620L

    const val WAX = 0xFFD98A80L

    const val OUTGOING = 0xFF22405CL

    /** Meta glyphs on a fill. */
    const val META_ON_FILL = 0xFFE6E8EBL

    // --- Semantic status roles ---

    const val WARNING = 0xFFE0B25EL

    const val SUCCESS = 0xFF9DB487L

    /**
     * This pairs with ON_ERROR_CONTAINER for text drawn on it.
     */
    const val ERROR_CONTAINER = 0xFF4A1D19L

    /** Text on error container. */
    const val ON_ERROR_CONTAINER = 0xFFF6DCD6L

    const val ERROR = 0xFFE8877DL

    /** Foreground on [WAX]. */
    const val ON_WAX = 0xFF2A0B08L

    const val OUTLINE = 0xFF6E7C8CL

    const val AMBER = 0xFFE0A33AL
}
