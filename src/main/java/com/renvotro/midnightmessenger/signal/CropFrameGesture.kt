/*
 * Handles a single touch gesture on a crop frame whose crop edges are fractions of the box, placed
 * on screen as tx + s * fraction * box size. The view and crop are read once at first down. In
 * free mode, a touch near a crop corner drags that corner. Any other touch pinches and pans the
 * crop. Every event reports the crop through onLive, and release reports it through onDone. While
 * the gesture runs, gesturing is set to true.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.renvotro.midnightmessenger.signalpilot.CropRect
import kotlin.math.abs
import kotlin.math.hypot

/** Crop-frame gesture loop: drag a corner handle, otherwise pinch/pan the image. */
internal suspend fun AwaitPointerEventScope.cropFrameGesture(
    boxW: Float,
    boxH: Float,
    free: Boolean,
    onLive: (CropRect, CropView?) -> Unit,
    onDone: (CropRect, CropView?) -> Unit,
    viewNow: State<CropView>,
    cropNow: State<CropRect>,
    gesturing: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    val v = viewNow.value
    val c = cropNow.value
    // The hit radius is in screen pixels and is measured from the first down position.
    val handleR = 56f
    // For example, tx=10, s=2, left=0.25 and boxW=400 put the left edge at 10 + 2*0.25*400 = 210.
    val l0 = v.tx + v.s * c.left * boxW
    val t0 = v.ty + v.s * c.top * boxH
    val r0 = v.tx + v.s * c.right * boxW
    val b0 = v.ty + v.s * c.bottom * boxH
    val nearHandle = { cx: Float, cy: Float ->
        hypot(cx - down.position.x, cy - down.position.y) < handleR
    }
    // Corner 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right, and -1 means pinch/pan.
    // When handles overlap on a small crop, the first match in this order wins.
    var corner = -1
    if (free) {
        when {
            nearHandle(l0, t0) -> corner = 0
            nearHandle(r0, t0) -> corner = 1
            nearHandle(l0, b0) -> corner = 2
            nearHandle(r0, b0) -> corner = 3
        }
    }
    gesturing.value = true
    var crop = c
    while (true) {
        val event = awaitPointerEvent()
        // The gesture ends only when every pointer is up.
        if (event.changes.none { it.pressed }) break
        if (corner >= 0) {
            // A corner drag follows only the first pointer change.
            val ch = event.changes.first()
            // The delta is scaled by the snapshot view, so a 20 px move with s=2 and boxW=400
            // moves the edge by 0.025.
            val dx = (ch.position.x - ch.previousPosition.x) / (v.s * boxW)
            val dy = (ch.position.y - ch.previousPosition.y) / (v.s * boxH)
            // Opposite edges stay at least a tenth of the box apart.
            val min = 0.1f
            // coerceIn throws when its range is empty, for example when right is below 0.1. In
            // that case the crop stays unchanged for this event.
            crop = runCatching {
                when (corner) {
                    0 -> crop.copy(
                        left = (crop.left + dx).coerceIn(0f, crop.right - min),
                        top = (crop.top + dy).coerceIn(0f, crop.bottom - min),
                    )
                    1 -> crop.copy(
                        top = (crop.top + dy).coerceIn(0f, crop.bottom - min),
                        right = (crop.right + dx).coerceIn(crop.left + min, 1f),
                    )
                    2 -> crop.copy(
                        left = (crop.left + dx).coerceIn(0f, crop.right - min),
                        bottom = (crop.bottom + dy).coerceIn(crop.top + min, 1f),
                    )
                    else -> crop.copy(
                        right = (crop.right + dx).coerceIn(crop.left + min, 1f),
                        bottom = (crop.bottom + dy).coerceIn(crop.top + min, 1f),
                    )
                }
            }.getOrDefault(crop)
            onLive(crop, v)
        } else {
            val z = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid(true)
            // Zoom is applied only when it changed, is finite and not NaN, and the pointers have a
            // known centroid.
            if (
                z != 1f &&
                abs(z) <= Float.MAX_VALUE &&
                centroid != Offset.Unspecified
            ) {
                // The centroid is mapped into crop fractions using the view fitted to the current
                // crop. It is not mapped through the snapshot.
                val view = CropView.fit(crop, boxW, boxH)
                crop = crop.zoomed(
                    z,
                    (centroid.x - view.tx) / (view.s * boxW),
                    (centroid.y - view.ty) / (view.s * boxH),
                )
            }
            if (pan != Offset.Zero) {
                val view = CropView.fit(crop, boxW, boxH)
                // The pan is converted to box fractions and negated before it reaches panned.
                crop = crop.panned(-pan.x / (view.s * boxW), -pan.y / (view.s * boxH))
            }
            onLive(crop, null)
        }
        // Consuming every change keeps other pointer handlers from acting on these events.
        event.changes.forEach { it.consume() }
    }
    gesturing.value = false
    // A view goes to onDone only for a corner drag, matching what onLive received.
    onDone(crop, if (corner < 0) null else v)
}
