/*
 * Holds six fixed, fully opaque ARGB colors in one shared singleton; the leading 0xFF of each
 * literal is the alpha.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/** Colors used by the Loft screens. */
object LoftColors {

    val ours = Color(0xFF2F5D9A)
    val oursRing = Color(0xFF6B85B5)
    val online = Color(0xFF5E8A57)
    val offline = Color(0xFF8C8068)
    val offlineFill = Color(0xFFFFFFFF)
    val highlight = Color(0xFF6FB8AF)
}
