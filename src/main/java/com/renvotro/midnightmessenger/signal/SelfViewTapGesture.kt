/*
 * Runs the optional swap and then the current touch callback when the self-view is tapped.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSelfViewTap(
    onSwap: (() -> Unit)?,
    touch: State<() -> Unit>,
) {
    detectTapGestures(onTap = { onSelfViewTap(onSwap, touch) })
}

private fun onSelfViewTap(onSwap: (() -> Unit)?, touch: State<() -> Unit>) {
    // When onSwap is null, only touch runs.
    onSwap?.invoke()
    touch.value()
}
