package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.renvotro.midnightmessenger.ui.Motion

/**
 * Animate the zoom Animatable to [target], or snap under reduced motion.
 */
internal suspend fun animateZoom(
    reduced: Boolean,
    scale: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    if (reduced) {
        scale.snapTo(target)
    } else {
        // Either call stops any zoom already running on this Animatable, so a new double-tap
        // overrides the previous one.
        scale.animateTo(target, animationSpec = Motion.standard(false))
    }
}
