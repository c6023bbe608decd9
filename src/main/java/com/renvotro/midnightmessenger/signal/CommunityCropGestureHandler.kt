/*
 * Turns pinch and drag gestures into a zoom and a normalized pan, both held in shared float
 * states. Zoom stays in 1–4, and each pan axis stays in -1..1 and moves only when the crop is
 * smaller than the bitmap on that axis.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CommunityCropGestureHandler(
    private val bitmap: Bitmap,
    private val aspect: Float,
    private val frameW: Float,
    private val zoomState: MutableFloatState,
    private val panXState: MutableFloatState,
    private val panYState: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, rotation ->
            zoomState.floatValue = (zoomState.floatValue * zoom).coerceIn(1f, 4f)
            val crop = CommunityProfileLogic.crop(
                bitmap.width, bitmap.height, aspect, zoomState.floatValue, panXState.floatValue, panYState.floatValue
            )
            val pxPerFrame = crop.width / frameW
            val overflowX = bitmap.width - crop.width
            val overflowY = bitmap.height - crop.height
            // Drag distance is converted from frame pixels to bitmap pixels and then to a fraction
            // of half the overflow. For example, with a 2000 px bitmap, a 1000 px crop and a 500
            // px frame, a 50 px drag lowers panX by 0.2.
            if (overflowX > 0) panXState.floatValue = (panXState.floatValue - pan.x * pxPerFrame / (overflowX / 2f)).coerceIn(-1f, 1f)
            if (overflowY > 0) panYState.floatValue = (panYState.floatValue - pan.y * pxPerFrame / (overflowY / 2f)).coerceIn(-1f, 1f)
        }
    }
}
