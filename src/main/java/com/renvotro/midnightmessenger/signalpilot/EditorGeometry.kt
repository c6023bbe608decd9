package com.renvotro.midnightmessenger.signalpilot

import kotlin.math.roundToInt

/**
 * Pure geometry of the media editor's output stage.
 *
 * Crop rectangles are fractions of the turned image (0..1 on both axes), independent of any
 * pixel size.
 */
object EditorGeometry {

    /** Pixel dimensions of a [srcW]x[srcH] source after [quarterTurns]; odd turns swap the axes. */
    fun turned(srcW: Int, srcH: Int, quarterTurns: Int): Pair<Int, Int> =
        if (quarterTurns % 2 == 1) srcH to srcW else srcW to srcH

    /**
     * The output size for a turned source under a fractional crop, scaled down to fit
     * [maxSide]. Each axis is derived from its own cropped extent.
     */
    fun outputSize(
        srcW: Int,
        srcH: Int,
        crop: CropRect,
        quarterTurns: Int,
        maxSide: Int,
        even: Boolean = false,
    ): Pair<Int, Int> {
        require(srcW > 0 && srcH > 0 && maxSide >= 2) { "bad size" }
        val (rotW, rotH) = turned(srcW, srcH, quarterTurns)
        // An empty or inverted crop is floored at one pixel instead of reaching zero or going
        // negative.
        val cropW = ((crop.right - crop.left) * rotW).coerceAtLeast(1f)
        val cropH = ((crop.bottom - crop.top) * rotH).coerceAtLeast(1f)
        // This only ever scales down. A full 4000x3000 crop with maxSide 1080 scales by 0.27 to
        // give 1080x810.
        val scale = minOf(1f, maxSide / maxOf(cropW, cropH))
        // With `even`, both dimensions are rounded down to even numbers; the floor of 2 keeps
        // them from reaching zero.
        val floorW = if (even) 2 else 1
        val floorH = if (even) 2 else 1
        val w = (cropW * scale).roundToInt().coerceAtLeast(floorW)
        val h = (cropH * scale).roundToInt().coerceAtLeast(floorH)
        // Odd values drop by one, so 1081 becomes 1080. The floor of 2 keeps the result at 2 or
        // more.
        if (even) return (w - w % 2) to (h - h % 2)
        return w to h
    }

    /**
     * The duration of a trimmed clip: the end (or the full duration when there is none) capped
     * at the duration, minus the start, floored at zero.
     */
    fun trimmedMs(durationMs: Long, startMs: Long, endMs: Long?): Long {
        // For example, duration 10_000, start 2_000 and no end give 8_000. A start past the end
        // gives 0.
        val end = (endMs ?: durationMs).coerceAtMost(durationMs)
        return (end - startMs).coerceAtLeast(0L)
    }
}
