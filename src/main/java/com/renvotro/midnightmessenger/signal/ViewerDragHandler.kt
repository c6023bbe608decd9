/*
 * Feeds vertical drags into the shared drag Animatable and decides on release whether to close.
 * Each move launches a ViewerDragBy on coroutineScope, a cancel launches ViewerResetDrag, and a
 * release either calls closeViewer or launches ViewerSnapBack, with reduced passed on to set
 * animation length.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Vertical drag on the story viewer: a drag ending past 260 closes the viewer,
 * a shorter one animates back to the start.
 */
internal class ViewerDragHandler(
  private val drag: Animatable<Float, AnimationVector1D>,
  private val coroutineScope: CoroutineScope,
  private val closing: MutableState<Boolean>,
  private val reduced: Boolean,
  private val enter: Animatable<Float, AnimationVector1D>,
  private val onClose: () -> Unit,
) {
  suspend operator fun invoke(scope: PointerInputScope) {
    // Each change is consumed so other gesture handlers do not also act on it; a release at 261
    // closes, while one at exactly 260 animates back.
    scope.detectVerticalDragGestures(
      onDragEnd = {
        if (drag.value > 260f) closeViewer(coroutineScope, closing, reduced, enter, onClose) else coroutineScope.launch { ViewerSnapBack(drag, reduced)() }
      },
      onDragCancel = { coroutineScope.launch { ViewerResetDrag(drag)() } },
      onVerticalDrag = { change, dragAmount ->
        change.consume()
        coroutineScope.launch { ViewerDragBy(drag, dragAmount)() }
      },
    )
  }
}
