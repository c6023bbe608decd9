package com.renvotro.midnightmessenger.ui

/**
 * Pure logic and constants for the UX polish pass. The functions take primitives (no Android,
 * no Compose) so the composables merely call them.
 */
object UxPass {

    object SealSend {
        // Phase end times, in ms since Send.
        const val PRESS_MS = 80
        const val STAMP_MS = 160
        const val SETTLE_MS = 260
        const val LAND_MS = 420
        const val REDUCED_FADE_MS = 150
        const val PRESS_SCALE = 0.86f
        const val STAMP_SCALE = 1.08f

        private fun easeOut(t: Float): Float {
            val c = t.coerceIn(0f, 1f)
            // Quadratic ease-out on t clamped to 0..1, so out-of-range input cannot overshoot;
            // t=0.5 gives 0.75.
            return 1f - (1f - c) * (1f - c)
        }

        /** Button scale at ms since Send: compress to PRESS_SCALE, spring up to STAMP_SCALE, settle to 1. */
        fun buttonScale(ms: Int): Float = when {
            ms <= 0 -> 1f
            // Eases from 1 down to PRESS_SCALE; at ms=40, t=0.5, so scale = 1 - 0.14 * 0.75 =
            // 0.895.
            ms <= PRESS_MS -> (PRESS_SCALE - 1f) * easeOut(ms.toFloat() / PRESS_MS) + 1f
            ms <= STAMP_MS ->
                (STAMP_SCALE - PRESS_SCALE) * easeOut((ms - PRESS_MS).toFloat() / (STAMP_MS - PRESS_MS)) + PRESS_SCALE
            ms <= SETTLE_MS -> (1f - STAMP_SCALE) * easeOut((ms - STAMP_MS).toFloat() / (SETTLE_MS - STAMP_MS)) + STAMP_SCALE
            else -> 1f
        }

        /** The ring's alpha: appears with the stamp, fades as the seal settles. */
        fun ringAlpha(ms: Int): Float = when {
            // The ring is invisible before PRESS_MS and from SETTLE_MS on, and peaks at 1 exactly
            // at STAMP_MS (160).
            ms < PRESS_MS || ms >= SETTLE_MS -> 0f
            ms <= STAMP_MS -> easeOut((ms - PRESS_MS).toFloat() / (STAMP_MS - PRESS_MS))
            else -> 1f - easeOut((ms - STAMP_MS).toFloat() / (SETTLE_MS - STAMP_MS))
        }

        /** Seal landing progress: begins after the settle phase. */
        fun sealLanded(ms: Int): Float {
            val settleStart = SETTLE_MS
            // Stays 0 through 260 ms, then eases to 1 at LAND_MS; ms=340 gives t=0.5, so 0.75.
            if (ms <= settleStart) return 0f
            if (ms >= LAND_MS) return 1f
            return easeOut((ms - settleStart).toFloat() / (LAND_MS - settleStart))
        }

        /** Reduced-motion: a simple alpha fade, no stamp. */
        fun reducedAlpha(ms: Int): Float = (ms.toFloat() / REDUCED_FADE_MS).coerceIn(0f, 1f)

        /**
         * The full sequence ends when the seal lands, 420 ms; the reduced fade completes at 150
         * ms.
         */
        val TOTAL_MS: Int get() = LAND_MS
    }

    object TapTargets {
        /** Minimum tap target, in points and in dp. */
        const val MIN_PT = 44
        const val MIN_DP = 48

        /** True when a visibly smaller control must pad its hit area up to [MIN_DP]. */
        fun needsPadding(visibleDp: Int): Boolean = visibleDp < MIN_DP
    }

    object ReactionSlide {
        const val RECENT = 5

        /** Map a horizontal touch to the emoji row's cell index; null past either end. */
        fun indexAt(x: Float, cellPx: Float, count: Int): Int? {
            if (cellPx <= 0f || count <= 0) return null
            // Needed because toInt truncates toward zero, so x=-0.5 would otherwise map to cell 0.
            if (x < 0f) return null
            // For x=250 and cellPx=100 this gives cell 2.
            val index = (x / cellPx).toInt()
            return if (index < count) index else null
        }
    }

    object SwipeReply {
        val TRIGGER_DP: Int get() = 56
        const val CIRCLE_DP = 32
        const val MAX_ANGLE_DEG = 30.0

        /** Hand-off to a vertical scroll if the drag leans more than [MAX_ANGLE_DEG] off horizontal. */
        fun horizontalEnough(dx: Float, dy: Float): Boolean {
            // atan2(0, 0) is 0 degrees, so a drag with no motion would otherwise pass.
            if (dx == 0f && dy == 0f) return false
            // abs folds every direction into 0..90 degrees; dx=10, dy=5 is about 26.6 and passes,
            // while dx=dy is 45 and fails.
            val off = Math.toDegrees(Math.atan2(Math.abs(dy).toDouble(), Math.abs(dx).toDouble()))
            return off <= MAX_ANGLE_DEG
        }

        /** Only motion toward the reply side counts; flips under RTL. */
        fun towardReply(dx: Float, rtl: Boolean): Float = maxOf(0f, if (rtl) -dx else dx)

        fun armed(pullDp: Float): Boolean = pullDp >= TRIGGER_DP

        /** The arc grows with the pull up to full size at the trigger; reduce-motion is binary. */
        fun circleScale(pullDp: Float, reducedMotion: Boolean): Float = when {
            pullDp <= 0f -> 0f
            reducedMotion -> 1f
            else -> minOf(1f, pullDp / TRIGGER_DP)
        }
    }

    object Drafts {
        const val TOAST_MS = 1500L
        const val ROW_CHARS = 80
        const val MAX_KEPT = 200

        /** The toast fires only when a draft actually survived the leave. */
        fun toastOnLeave(text: String, editing: Boolean): Boolean =
            !editing && text.isNotBlank()

        /** The drafts sheet's single-line preview: whitespace collapsed, capped with an ellipsis. */
        fun rowPreview(text: String?): String? {
            // Both null and whitespace-only text collapse to empty and yield no preview.
            val collapsed = (text ?: "").replace(Regex("\\s+"), " ").trim()
            if (collapsed.isEmpty()) return null
            return if (collapsed.length > ROW_CHARS) {
                // ROW_CHARS - 1 plus the ellipsis keeps the result within 80 chars, and trimEnd
                // avoids a space before the ellipsis.
                collapsed.take(ROW_CHARS - 1).trimEnd() + "…"
            } else {
                collapsed
            }
        }

        /** The restored caret lands at the very end of the text. */
        fun restoreCursor(text: String): Int = text.length
    }

    object AliasNote {
        /**
         * Show the one-time note only for a group joined before, never twice for the same group,
         * and never when the member already shows a username.
         */
        fun shows(
            groupId: String,
            joinedBefore: Set<String>,
            seen: Set<String>,
            showsUsername: Boolean,
        ): Boolean = joinedBefore.contains(groupId) &&
            !seen.contains(groupId) &&
            !showsUsername
    }
}
