package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Marks the viewer as held for as long as the press lasts.
 */
internal class PressHoldHandler(
  private val held: MutableState<Boolean>,
) {
  suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
    held.value = true
    // Suspends until the press is released or cancelled, and held is cleared in both cases.
    scope.tryAwaitRelease()
    held.value = false
  }
}
