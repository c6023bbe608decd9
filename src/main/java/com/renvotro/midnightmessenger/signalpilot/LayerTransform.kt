package com.renvotro.midnightmessenger.signalpilot

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Placement for a piece of overlay content, expressed relative to the
 * canvas.
 *
 * Position is a fraction of the canvas (cx, cy, 0..1); rotation is
 * degrees; scale is a zoom factor around the piece's own centre.
 *
 * [gesture] composes a finger move onto a transform; [toLocal] inverts it
 * so a touch can be tested against the piece's actual (rotated, scaled)
 * shape instead of its unscaled box.
 */
data class LayerTransform(
    val cx: Float = 0.5f,
    val cy: Float = 0.5f,
    val scale: Float = 1f,
    val rotation: Float = 0f,
) {
    init {
        // Every field must be finite; a NaN or infinity would spread into matrix() and make every
        // hit test fail.
        require(cx.isFinite() && cy.isFinite() && scale.isFinite() && rotation.isFinite()) {
            "bad transform"
        }
    }

    /**
     * One incremental gesture: [panX]/[panY] in pixels, [zoom] multiplicative,
     * [rotate] degrees.  Non-finite inputs are ignored.
     */
    fun gesture(
        panX: Float,
        panY: Float,
        zoom: Float,
        rotate: Float,
        canvasW: Float,
        canvasH: Float,
    ): LayerTransform {
        require(canvasW > 0f && canvasH > 0f) { "empty canvas" }
        // A zero, negative or non-finite zoom counts as no zoom, so one bad frame cannot flip or
        // collapse the piece.
        val ratio = if (!zoom.isFinite() || zoom <= 0f) 1f else zoom
        return LayerTransform(
            // Soft edges: a piece may be nudged under the canvas edge but
            // not thrown out of reach.
            cx = (cx + (if (panX.isFinite()) panX else 0f) / canvasW).coerceIn(-EDGE, 1f + EDGE),
            cy = (cy + (if (panY.isFinite()) panY else 0f) / canvasH).coerceIn(-EDGE, 1f + EDGE),
            scale = (scale * ratio).coerceIn(MIN_SCALE, MAX_SCALE),
            rotation = normalize(rotation + if (rotate.isFinite()) rotate else 0f),
        )
    }

    /**
     * Snap to the nearest cardinal turn when within [SNAP_DEGREES] of one.
     */
    fun snapped(): LayerTransform {
        // E.g. 87° gives 87/90 ≈ 0.97, rounding to 90°; 3° off is within the snap, while 80° (10°
        // off) is left alone.
        val nearest = (rotation / 90f).roundToInt() * 90f
        return if (abs(rotation - nearest) <= SNAP_DEGREES) {
            copy(rotation = normalize(nearest))
        } else {
            this
        }
    }

    /**
     * The matrix that draws the piece: scale+rotate about the origin, then
     * translate to (cx, cy) in pixels, as 6 floats (a b c d tx ty).
     */
    fun matrix(canvasW: Float, canvasH: Float): FloatArray {
        val rad = Math.toRadians(rotation.toDouble())
        val cos = (cos(rad) * scale).toFloat()
        val sin = (sin(rad) * scale).toFloat()
        return floatArrayOf(cos, sin, -sin, cos, cx * canvasW, cy * canvasH)
    }

    /**
     * A canvas point expressed in the piece's own unrotated, unscaled space,
     * centred on the piece.  Hit-testing is then a plain half-extent check
     * regardless of how the piece has been turned or grown.
     */
    fun toLocal(px: Float, py: Float, canvasW: Float, canvasH: Float): Pair<Float, Float> {
        val x = px - cx * canvasW
        val y = py - cy * canvasH
        // Undoes matrix() in reverse order: translation first, then rotation by the negated angle,
        // then scale.
        val rad = Math.toRadians(-rotation.toDouble())
        val rx = x * cos(rad) - y * sin(rad)
        val ry = x * sin(rad) + y * cos(rad)
        return (rx.toFloat() / scale) to (ry.toFloat() / scale)
    }

    /**
     * Does the touch land inside the piece's visible frame, padded by [slop]?
     * [halfW]/[halfH] are the piece's unscaled half-extents.
     */
    fun hit(
        px: Float,
        py: Float,
        canvasW: Float,
        canvasH: Float,
        halfW: Float,
        halfH: Float,
        slop: Float = 0f,
    ): Boolean {
        val (lx, ly) = toLocal(px, py, canvasW, canvasH)
        // A touch target is bigger than the ink; [slop] pads it.  The pad is
        // converted into the piece's OWN (unscaled) space.
        val padLocal = slop / scale
        return abs(lx) <= halfW + padLocal && abs(ly) <= halfH + padLocal
    }

    companion object {
        const val MIN_SCALE = 0.2f

        const val MAX_SCALE = 10f

        /**
         * The centre may sit up to 20% of the canvas past either edge, so cx stays within
         * -0.2..1.2.
         */
        const val EDGE = 0.2f

        const val SNAP_DEGREES = 4f

        /** Map any angle into (-180, 180]. */
        fun normalize(deg: Float): Float {
            // Kotlin's % keeps the dividend's sign: -190 stays -190, then becomes 170; 540 gives
            // 180, which is kept.
            var a = deg % 360f
            if (a <= -180f) a += 360f
            if (a > 180f) a -= 360f
            return a
        }
    }
}
