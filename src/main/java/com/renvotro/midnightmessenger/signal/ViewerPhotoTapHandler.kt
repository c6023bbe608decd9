/*
 * Implements pointer input where a double tap toggles zoom between 1 and 2.5 and a single tap goes
 * to onTap.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.launch

private class ViewerPhotoTapHandler(
    private val scale: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val onZoomChanged: (Boolean) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val pan: MutableState<Offset>,
    private val reduced: Boolean,
    private val onTap: () -> Unit,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { _: Offset ->
                val target = if (scale.value > 1.2f) 1f else 2.5f
                if (target == 1f) pan.value = Offset.Zero
                onZoomChanged(target > 1f)
                scope.launch { animateViewerPhotoScale(reduced, scale, target) }
            },
            onTap = { onTap() },
        )
    }
}
