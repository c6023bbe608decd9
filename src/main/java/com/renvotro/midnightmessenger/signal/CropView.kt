package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CropRect
import kotlin.ranges.coerceAtLeast

// View transform into box space: s*x + tx, s*y + ty.
internal data class CropView(val s: Float, val tx: Float, val ty: Float) {
    /**
     * Linear blend of scale and offsets: f = 0 gives this view, f = 1 gives the target.
     */
    fun lerp(to: CropView, f: Float) = CropView(
        s + (to.s - s) * f, tx + (to.tx - tx) * f, ty + (to.ty - ty) * f,
    )
    companion object {
        // The view that centers an accepted frame at ~88% of the box.
        fun fit(crop: CropRect, boxW: Float, boxH: Float): CropView {
            // The tighter axis wins so the frame fits both ways. For example, a half-width crop in
            // a 1000 px box gives 880 / 500 = 1.76. Spans under one pixel count as one.
            val s = minOf(
                boxW * 0.88f / (crop.width * boxW).coerceAtLeast(1f),
                boxH * 0.88f / (crop.height * boxH).coerceAtLeast(1f),
            )
            return CropView(
                s,
                boxW / 2f - (crop.left + crop.width / 2f) * s * boxW,
                boxH / 2f - (crop.top + crop.height / 2f) * s * boxH,
            )
        }
    }
}
