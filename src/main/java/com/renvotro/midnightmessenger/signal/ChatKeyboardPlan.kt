package com.renvotro.midnightmessenger.signal

/**
 * The chat screen's keyboard/pinned negotiation as one pure function: which banner rows stay
 * visible (top), which footer bars stay visible (bottom), and what height the timeline keeps.
 *
 * Rules, in order:
 *  1. Footer bars, newest (last) first, are kept while their combined height fits in the total
 *     height minus the first top row; the newest one is always kept.
 *  2. Top rows are bounded by the height left over after the footer. The first row is always shown;
 *     each further row is shown while it fits with a reserve of min(minTimeline, remaining / 3)
 *     left for the timeline. Once a non-empty row cannot fit, every later row hides too.
 *  3. The timeline takes whatever remains, floored at 0.
 */
internal object ChatKeyboardPlan {
    data class Plan(val topShown: List<Boolean>, val bottomShown: List<Boolean>, val timelineHeight: Int)

    fun plan(
        height: Int,
        top: List<Int>,
        bottom: List<Int>,
        minTimeline: Int,
    ): Plan {
        val bottomShown = MutableList(bottom.size) { false }
        /**
         * Holds the first top row's height, reserved here because that row is always shown.
         */
        val bottomHeight = top.firstOrNull() ?: 0
        val available = height - bottomHeight
        var bh = 0
        for (i in bottom.indices.reversed()) {
            // A bar that does not fit is skipped, but older, smaller ones may still fit; the
            // newest stays even if too tall.
            if (bh + bottom[i] <= available || i == bottom.lastIndex) {
                bottomShown[i] = true
                bh += bottom[i]
            }
        }
        val topShown = MutableList(top.size) { false }
        val pinnedForSpace = height - bh
        // Clamp the reserve before use so it never goes negative.
        val topCap = kotlin.math.min(minTimeline, (pinnedForSpace / 3).coerceAtLeast(0))
        var th = 0
        var pinOverflowed = false
        for ((i, h) in top.withIndex()) {
            if (i == 0 || (!pinOverflowed && th + h + topCap <= pinnedForSpace)) {
                topShown[i] = true
                th += h
            } else if (h > 0) {
                pinOverflowed = true
            }
        }
        return Plan(topShown, bottomShown, (pinnedForSpace - th).coerceAtLeast(0))
    }
}
