/*
 * Animates the drag offset back to zero over 180 ms, or at once when reduced is set, after a short
 * drag.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal class ViewerSnapBack(
  private val drag: Animatable<Float, AnimationVector1D>,
  private val reduced: Boolean,
) {
  suspend operator fun invoke() {
    drag.animateTo(0f, tween(if (reduced) 0 else 180))
  }
}
