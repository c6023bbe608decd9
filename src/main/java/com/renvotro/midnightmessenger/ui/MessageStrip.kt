package com.renvotro.midnightmessenger.ui

object MessageStrip {
    const val REACTIONS = 5
    const val SLOT_DP = 48
    /** Fraction of the window height above which the strip is never placed. */
    const val TOP_KEEP_OUT = 0.25f

    /** The last used reaction first, then recent ones, then the base set; duplicates dropped, at most five. */
    fun reactions(lastUsed: String, recent: List<String>, base: List<String>): List<String> =
        (listOf(lastUsed) + recent + base).distinct().take(REACTIONS)

    enum class Slot { REPLY, REACT, COPY, RESEND, DELETE, MORE }

    /**
     * Each pair holds the slot and the reaction index, which is 0 for non-reaction slots. Unsent
     * messages swap reply and reactions for resend, copy and delete. Example: a sent message with
     * reply and copy allowed gives 1 + 5 + 1 + MORE = 8 slots.
     */
    fun slots(
        canReply: Boolean, canCopy: Boolean, notSent: Boolean, canResend: Boolean,
        reactionCount: Int = REACTIONS
    ): List<Pair<Slot, Int>> = buildList {
        if (notSent) {
            if (canResend) add(Slot.RESEND to 0)
            if (canCopy) add(Slot.COPY to 0)
            add(Slot.DELETE to 0)
        } else {
            if (canReply) add(Slot.REPLY to 0)
            repeat(reactionCount) { index -> add(Slot.REACT to index) }
            if (canCopy) add(Slot.COPY to 0)
        }
        add(Slot.MORE to 0) // always last
    }

    /** One row when all slots fit the screen width minus margins and padding, otherwise two. */
    fun rows(slotCount: Int, screenWidthDp: Int, marginDp: Int = 16): Int {
        // The extra 16 is padding. Example: a 360 dp screen leaves 360 − 32 − 16 = 312. Eight
        // slots need 384, so they take two rows, while six slots (288) fit in one.
        val contentWidth = screenWidthDp - marginDp * 2 - 16
        return if (slotCount * SLOT_DP <= contentWidth) 1 else 2
    }

    /**
     * Below the bubble when it fits; otherwise above it; the strip never goes above the top keep-out
     * nor below the bottom inset.
     */
    fun top(
        bubbleTop: Float, bubbleBottom: Float, stripHeight: Float,
        windowHeight: Float, gap: Float, bottomInset: Float
    ): Float {
        val floor = windowHeight * TOP_KEEP_OUT
        val ceiling = windowHeight - bottomInset - stripHeight
        val under = maxOf(bubbleBottom + gap, floor)
        if (under <= ceiling) return under
        val above = bubbleTop - gap - stripHeight
        if (above >= floor && above <= ceiling) return above
        // When neither placement fits between the floor and the ceiling, the strip sits at the
        // ceiling, flush above the bottom inset.
        return ceiling.coerceAtLeast(floor.coerceAtMost(ceiling))
    }

    /**
     * Outgoing bubbles align the strip's right edge with the bubble, incoming ones the left edge.
     * The upper bound is kept at least at margin, so coerceIn never gets an empty range, which
     * would throw, when the strip is wider than the window.
     */
    fun left(
        bubbleLeft: Float, bubbleRight: Float, outgoing: Boolean, stripWidth: Float,
        windowWidth: Float, margin: Float
    ): Float =
        (if (outgoing) bubbleRight - stripWidth else bubbleLeft)
            .coerceIn(margin, (windowWidth - margin - stripWidth).coerceAtLeast(margin))

    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        // Edges count as inside. Where boxes overlap, slotAt picks the earliest.
        fun contains(p: Pair<Float, Float>) = p.first in left..right && p.second in top..bottom
    }

    /** Index of the first box containing the point, or null when none does. */
    fun slotAt(x: Float, y: Float, boxes: List<Box>): Int? =
        boxes.indexOfFirst { it.contains(x to y) }.takeIf { it >= 0 }
}
