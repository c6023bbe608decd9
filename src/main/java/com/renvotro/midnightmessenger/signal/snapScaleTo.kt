/*
 * Suspends until the animatable jumps to the given scale, cancelling any animation running on it.
 */
package com.renvotro.midnightmessenger.signal

// Sets the zoom scale without animation.
internal suspend fun snapScaleTo(
    scale: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    next: Float,
) {
    scale.snapTo(next)
}
