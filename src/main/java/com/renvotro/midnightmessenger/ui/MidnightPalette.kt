/*
 * Holds fixed ARGB colours as Compose Color values under shared names, in one object for UI code
 * to reference.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

object MidnightPalette {
  val night = Color(0xFF121110)
  val deep = Color(0xFF1C1A17)
  val indigo = Color(0xFF1F3A5F)
  val glow = Color(0xFFC9A45C)
  val ice = Color(0xFFEDE4D3)
  val live = Color(0xFF8FA67A)
  val offline = Color(0xFF7A7262)
}
