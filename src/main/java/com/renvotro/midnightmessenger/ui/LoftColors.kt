package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/** Colors used by the Loft screens. */
object LoftColors {

    /**
     * ARGB hex; the leading FF makes each color fully opaque.
     */
    val Ours = Color(0xFF2F5D9A)
    val OursRing = Color(0xFF6B85B5)
    val Online = Color(0xFF5E8A57)
    val Offline = Color(0xFF8C8068)
    val OfflineFill = Color(0xFFFFFFFF)
    val Highlight = Color(0xFF6FB8AF)
    /** camelCase names for the same colours, as most callers spell them. */
    val ours: Color get() = Ours
    val oursRing: Color get() = OursRing
    val online: Color get() = Online
    val offline: Color get() = Offline
    val offlineFill: Color get() = OfflineFill
    val highlight: Color get() = Highlight
}
