/*
 * Springs the self-view spot to a target position, except while a drag is in progress.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.renvotro.midnightmessenger.calling.CallChrome

internal suspend fun animateSpotToTarget(
    spot: Animatable<Offset, AnimationVector2D>,
    target: CallChrome.Spot,
    dragging: MutableState<Boolean>,
) {
    if (dragging.value) {
        return
    }
    // A damping ratio of 0.8 allows a slight overshoot. animateTo suspends until the spot arrives
    // or the animation is cancelled.
    spot.animateTo(
        targetValue = Offset(target.x, target.y),
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f),
    )
}
