package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/**
 * Moves the floating call bubble by [amount] from its current spot at once,
 * without animation.
 */
internal suspend fun snapCallBubble(position: Animatable<Offset, AnimationVector2D>, amount: Offset) {
    // snapTo stops any running animation on position and jumps straight to the new spot.
    position.snapTo(position.value + amount)
}
