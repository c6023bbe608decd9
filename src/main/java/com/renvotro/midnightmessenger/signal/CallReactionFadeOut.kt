/*
 * Fades one floating reaction by animating its progress linearly to 1 over 2,500 ms, then removes
 * it from the shown list.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun fadeOutFloating(
    progress: Animatable<Float, AnimationVector1D>,
    shown: SnapshotStateList<Floating>,
    item: Floating,
) {
    progress.animateTo(1f, tween(2_500, easing = LinearEasing))
    // Reached only if animateTo completes, so a cancelled animation leaves the item shown.
    shown.remove(item)
}
