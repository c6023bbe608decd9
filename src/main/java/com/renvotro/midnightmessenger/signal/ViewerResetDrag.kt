/*
 * Jumps the drag offset straight to zero with no animation, as used when a drag is cancelled.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class ViewerResetDrag(
  private val drag: Animatable<Float, AnimationVector1D>,
) {
  suspend operator fun invoke() {
    drag.snapTo(0f)
  }
}
