/*
 * Snaps the drag offset by one delta, clamped at zero: at 10, a delta of -25 gives 0, not -15.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class ViewerDragBy(
  private val drag: Animatable<Float, AnimationVector1D>,
  private val amount: Float,
) {
  suspend operator fun invoke() {
    drag.snapTo((drag.value + amount).coerceAtLeast(0f))
  }
}
