package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * Colours are ARGB with full alpha, so every entry is opaque.
 */
object MidnightPalette {
  val Night = Color(0xFF121110)
  val Deep = Color(0xFF1C1A17)
  val Indigo = Color(0xFF1F3A5F)
  val Glow = Color(0xFFC9A45C)
  val Ice = Color(0xFFEDE4D3)
  val Live = Color(0xFF8FA67A)
  val Offline = Color(0xFF7A7262)
  /** camelCase names for the same colours, as most callers spell them. */
  val night: Color get() = Night
  val deep: Color get() = Deep
  val indigo: Color get() = Indigo
  val glow: Color get() = Glow
  val ice: Color get() = Ice
  val live: Color get() = Live
  val offline: Color get() = Offline
}
