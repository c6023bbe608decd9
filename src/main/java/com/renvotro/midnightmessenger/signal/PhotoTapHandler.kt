package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The held photo's double-tap toggle (1x <-> 2.5x), animated (or snapped under reduced
 * motion) to the target scale and re-centred when zooming back out.
 */
internal fun photoTapHandler(
    scale: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    pan: MutableState<Offset>,
    reduced: Boolean,
): PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onDoubleTap = { onPhotoTap(scale, coroutineScope, pan, reduced) }) }

private fun onPhotoTap(
    scale: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    pan: MutableState<Offset>,
    reduced: Boolean,
) {
    // A threshold of 1.2 means a slight pinch such as 1.1x still counts as unzoomed, so the
    // double-tap zooms in.
    val target = if (scale.value > 1.2f) 1f else 2.5f
    // Pan clears before the zoom-out animation starts; zooming in keeps the current pan.
    if (target == 1f) pan.value = Offset.Zero
    coroutineScope.launch { animateZoom(reduced, scale, target) }
}
