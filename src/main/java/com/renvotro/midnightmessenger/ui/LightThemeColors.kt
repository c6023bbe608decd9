/*
 * Fixed light theme palette held as Long ARGB constants, one name per color role such as
 * background, ink, outline and surface.
 */
package com.renvotro.midnightmessenger.ui

/** ARGB values of the light theme palette. */
object LightThemeColors {
    const val BACKGROUND = 0xFFF4F3EFL
    const val HIGH_INK = 0xFF1A2E50L
    const val MUTED = 0xFF5B6670L
    const val OUTLINE = 0xFF7A848DL
    const val OUTLINE_VARIANT = 0xFFE2E3E0L
    const val RAISED = 0xFFECEAE5L
    const val SURFACE = 0xFFFFFFFFL
    const val TEXT = 0xFF1C1B1FL
}
