/*
 * Holds the app's color tokens as Long constants in 0xAARRGGBB form, each fully opaque; the
 * literals exceed the Int range, so Kotlin types them as Long.
 */
package com.renvotro.midnightmessenger.ui

/**
 * The app's color tokens as ARGB values.
 */
object PaperPalette {
    /**
     * Same value as the light-mode backdrop written as a literal in PermissionExplainer.
     */
    const val PAPER = 0xFFF7F6F3
    const val BACKGROUND = 0xFFF4F3EF
    const val SURFACE = 0xFFFFFFFF
    const val RAISED = 0xFFECEAE5
    const val INK_NAVY = 0xFF1F3A5F
    const val HIGH_INK = 0xFF1A2E50
    const val BRASS = 0xFF2F6A65
    const val AIRMAIL = 0xFF2D4E7E
    const val AMBER = 0xFFA8740F
    const val WAX = 0xFF9E3A33
    const val SUCCESS = 0xFF3E6A39
    const val WARNING = 0xFF8A5A00
    const val TEXT = 0xFF1C1B1F
    const val MUTED = 0xFF5B6670

    // Error states.
    const val ERROR = 0xFFA8403A
    const val ERROR_CONTAINER = 0xFFF9DEDA
    const val ON_ERROR_CONTAINER = 0xFF410E0B

    // Borders and separators.
    const val OUTLINE = 0xFF7A848D
    const val HAIRLINE = 0xFFE2E3E0
}
