package com.renvotro.midnightmessenger.signal

/**
 * Pin drag-reorder math. The stored row order may hold rows between pins that the current view
 * hides, so a drop must translate back to the stored list — see [storedMove].
 */
object PinReorder {
    /** The pin list with the entry at [from] moved to [to] (clamped). */
    fun move(pins: List<String>, from: Int, to: Int): List<String> {
        // A bad source index returns the list unchanged, but the destination is clamped, so
        // over-dragging lands on the first or last slot.
        if (from !in pins.indices) return pins
        val target = to.coerceIn(0, pins.lastIndex)
        if (target == from) return pins
        // removeAt runs first, so target indexes the shortened list: moving 0 to 2 in [a,b,c]
        // gives [b,c,a].
        return pins.toMutableList().apply { add(target, removeAt(from)) }
    }

    /**
     * The index the dragged item sits on, from how far it was dragged in row units, rounded to the
     * nearest row and clamped to the list.
     */
    fun slot(from: Int, dragY: Float, rowHeight: Float, count: Int): Int {
        if (count <= 0 || rowHeight <= 0f) return from
        // rint rounds halves to even: a drag of 1.5 rows moves 2, and so does 2.5.
        val rows = Math.rint((dragY / rowHeight).toDouble())
        return (from + rows.toFloat().toInt()).coerceIn(0, count - 1)
    }

    /**
     * The offset in the stored list ([all]) equivalent to dropping [id] at its position in the
     * visible ([shown]) pinned rows; 0 when nothing needs to move.
     */
    fun storedMove(all: List<String>, shown: List<String>, id: String): Int {
        val from = all.indexOf(id)
        val slot = shown.indexOf(id)
        if (from < 0 || slot < 0) return 0
        // A drop that kept all visible pins in their order resolves to no store op at all.
        val preserved = all.filter { it in shown }
        if (preserved == shown) return 0
        val tail = all.filter { it != id }
        // Anchor on the nearest visible neighbour that exists in the store; land just past the
        // previous visible pin, or just before the next one when the dragged pin was first.
        val prev = shown.getOrNull(slot - 1)?.let { tail.indexOf(it).takeIf { i -> i >= 0 } }
        val next = shown.getOrNull(slot + 1)?.let { tail.indexOf(it).takeIf { i -> i >= 0 } }
        // tail lacks the dragged pin, so target is an index after removal; with no anchor it
        // equals from and the offset is 0.
        val target = prev?.let { it + 1 } ?: next ?: from
        return target - from
    }

    /** Whether there are at least two pins to reorder (a single pin needs no drag). */
    fun canReorder(pinCount: Int) = pinCount >= 2
}
