/*
 * Moves the swipe-offset Animatable straight to a value, skipping animation, from a coroutine.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snap the swipe-offset Animatable to [now]. */
internal suspend fun snapSwipeOffset(
    offset: Animatable<Float, AnimationVector1D>,
    now: Float,
) {
    // snapTo also cancels any animation still running on offset.
    offset.snapTo(now)
}
