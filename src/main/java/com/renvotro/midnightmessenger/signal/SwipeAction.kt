package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One bubble swipe action: its label, icon and tint, and what it does.
 */
class SwipeAction internal constructor(
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    /** Runs when the swipe commits. */
    val run: () -> Unit,
)
