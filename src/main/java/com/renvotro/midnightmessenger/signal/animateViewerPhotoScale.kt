/*
 * Drives the zoom scale to a target, jumping when reduced is true and animating otherwise.
 */
package com.renvotro.midnightmessenger.signal

// Moves the zoom scale to the target, snapped under reduced motion.
internal suspend fun animateViewerPhotoScale(
    reduced: Boolean,
    scale: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    target: Float,
) {
    if (reduced) scale.snapTo(target) else scale.animateTo(target)
}
