package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snap the zoom Animatable to [next] (used by the pinch-zoom gesture). */
internal suspend fun snapScale(scale: Animatable<Float, AnimationVector1D>, next: Float) {
    // snapTo stops any zoom animation still running on this Animatable.
    scale.snapTo(next)
}
