package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * When placed is false this returns at once and leaves appear at its current value.
 */
internal suspend fun animateAppear(
    placed: Boolean,
    appear: Animatable<Float, AnimationVector1D>,
) {
    // Fade the strip in only once it has been placed.
    if (placed) appear.animateTo(1f, tween(150))
}
