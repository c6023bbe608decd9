package com.renvotro.midnightmessenger.signalpilot

/**
 * The part of a photo kept for an avatar, as fractions of each edge — resolution-independent,
 * so the stored values mean the same thing whatever size the image is rendered at.
 *
 * Non-finite components are rejected in the constructor, so NaN never enters a crop.
 */
data class CropRect(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
) {
    /**
     * Throws IllegalArgumentException, so panned, zoomed and centred must each produce a frame
     * inside these bounds or construction fails.
     */
    init {
        // Sides are checked against slightly less than MIN to tolerate float rounding.
        require(
            left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite() &&
                left >= 0f && top >= 0f && right <= 1f && bottom <= 1f &&
                right - left >= 0.0999f && bottom - top >= 0.0999f
        ) { "bad crop" }
    }

    val width get() = right - left
    val height get() = bottom - top

    /** Nothing cropped. */
    fun isFull(): Boolean = left == 0f && top == 0f && right == 1f && bottom == 1f

    /**
     * Pans the frame by the fraction-of-bitmap delta [dx,dy], clamped so it never leaves the
     * photo. A non-finite delta is treated as 0.
     */
    fun panned(dx: Float, dy: Float): CropRect {
        val w = width
        val h = height
        // The upper bound 1 − w is never negative because w ≤ 1. With left 0.8, width 0.2 and dx
        // 0.3, the sum 1.1 is clamped to 0.8, so the frame stops at the edge.
        val l = (left + if (dx.isFinite()) dx else 0f).coerceIn(0f, 1f - w)
        val t = (top + if (dy.isFinite()) dy else 0f).coerceIn(0f, 1f - h)
        // Rounding in l + w could exceed 1 by a hair and fail the constructor; the cap prevents
        // that.
        return CropRect(l, t, (l + w).coerceAtMost(1f), (t + h).coerceAtMost(1f))
    }

    /**
     * Scales the frame about the anchor ([fx],[fy], fractions of the bitmap). [factor] > 1
     * zooms in (tighter crop). Clamped to the bitmap and to [MIN] on each axis.
     */
    fun zoomed(factor: Float, fx: Float, fy: Float): CropRect {
        // A zero, negative or non-finite factor returns the frame unchanged.
        if (!factor.isFinite() || factor <= 0f) return this
        val w = width
        val h = height
        // Scale bounds: the shorter side may not shrink below MIN, the longer side may not
        // grow beyond the whole bitmap.
        val scale = (1f / factor).coerceIn(
            minOf(MIN / minOf(w, h), 1f),
            maxOf(1f / maxOf(w, h), 1f),
        )
        // With w 0.5, h 0.2 and factor 4, the requested scale is 0.25, but the shorter side limits
        // it to 0.1 / 0.2 = 0.5, giving 0.25 by 0.1.
        val nw = (w * scale).coerceIn(MIN, 1f)
        val nh = (h * scale).coerceIn(MIN, 1f)
        // An anchor outside the frame is pulled onto its edge; a non-finite one falls back to the
        // centre.
        val cx = if (fx.isFinite()) fx.coerceIn(left, right) else (left + right) / 2f
        val cy = if (fy.isFinite()) fy.coerceIn(top, bottom) else (top + bottom) / 2f
        // Keep the anchor pinned to the touched point while the frame shrinks into it.
        val ax = if (w > 0f) (cx - left) / w else 0.5f
        val ay = if (h > 0f) (cy - top) / h else 0.5f
        // With left 0.2, width 0.4 and anchor 0.3, the anchor sits 25% in; at new width 0.2, l =
        // 0.3 − 0.05 = 0.25, so it stays 25% in.
        val l = (cx - ax * nw).coerceIn(0f, 1f - nw)
        val t = (cy - ay * nh).coerceIn(0f, 1f - nh)
        return CropRect(l, t, (l + nw).coerceAtMost(1f), (t + nh).coerceAtMost(1f))
    }

    companion object {
        /** Smallest kept side, as a fraction of the bitmap. */
        const val MIN = 0.1f

        /**
         * The whole image, for which isFull() is true.
         */
        val FULL = CropRect()

        /**
         * The largest [w]:[h]-aspect window that fits a [srcW]x[srcH] image, centred. A wide
         * source is trimmed left/right, a tall one top/bottom.
         */
        fun centred(srcW: Int, srcH: Int, w: Int, h: Int): CropRect {
            require(srcW > 0 && srcH > 0 && w > 0 && h > 0)
            val targetAspect = w.toFloat() / h
            val srcAspect = srcW.toFloat() / srcH
            // A 400x200 source with a 1x1 target has 2 > 1, so band 0.5 keeps 0.25..0.75 across
            // the full height. A band under MIN is raised to MIN, which keeps the crop valid but
            // off the target ratio.
            return if (srcAspect > targetAspect) {
                // Too wide: keep a vertical band of targetAspect/srcAspect the width, centred.
                val band = (targetAspect / srcAspect).coerceIn(MIN, 1f)
                CropRect((1f - band) / 2f, 0f, (1f + band) / 2f, 1f)
            } else {
                // Too tall (or equal): keep a horizontal band of srcAspect/targetAspect.
                val band = (srcAspect / targetAspect).coerceIn(MIN, 1f)
                CropRect(0f, (1f - band) / 2f, 1f, (1f + band) / 2f)
            }
        }
    }
}
