package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The held photo's transform gestures: [detectTransformGestures] (pinch + pan) with the
 * scale clamped to [1,5]; the pan is reset once the photo is back at 1x.
 */
internal fun photoTransformHandler(
    scale: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    pan: MutableState<Offset>,
): PointerInputEventHandler =
    PointerInputEventHandler {
        detectTransformGestures { _, panDelta, zoom, _ ->
            val next = (scale.value * zoom).coerceIn(1f, 5f)
            // snapTo suspends, so it needs a coroutine; the clamped value is computed beforehand
            // from the current scale.
            coroutineScope.launch { snapScale(scale, next) }
            // Once the scale clamps back to 1x, pan resets to zero so the photo re-centres.
            pan.value = if (next <= 1f) Offset.Zero else pan.value + panDelta
        }
    }
