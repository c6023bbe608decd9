package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A bare tap toggles the auto-hide overlay when auto-hide is on. A double tap sends a quick
 * reaction when [heartOk] is set.
 *
 * When neither applies this installs no tap detection at all.
 */
internal class CallScreenTapHandler(
    private val autoHide: Boolean,
    private val heartOk: Boolean,
    private val chromeShown: MutableState<Boolean>,
    private val context: Context,
) {
    suspend fun run(scope: PointerInputScope) {
        if (!autoHide && !heartOk) return
        // A null onDoubleTap lets detectTapGestures fire onTap at once instead of waiting out the
        // double-tap timeout.
        val onQuickReact: ((Offset) -> Unit)? = if (heartOk) {
            { SignalCalls.reactQuick(context) }
        } else {
            null
        }
        // With auto-hide off, single taps do nothing and only double taps are detected.
        val onToggleChrome: ((Offset) -> Unit)? = if (autoHide) {
            { chromeShown.value = !chromeShown.value }
        } else {
            null
        }
        scope.detectTapGestures(
            onDoubleTap = onQuickReact,
            onTap = onToggleChrome,
        )
    }
}
