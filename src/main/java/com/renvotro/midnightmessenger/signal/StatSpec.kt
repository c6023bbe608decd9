/*
 * Holds one stat's title, display value, icon and tint, with dim false by default.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private class StatSpec(
    val title: String,
    val value: String,
    val icon: ImageVector,
    val tint: Color,
    val dim: Boolean = false,
)
