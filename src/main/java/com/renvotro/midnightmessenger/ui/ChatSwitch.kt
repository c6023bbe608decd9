package com.renvotro.midnightmessenger.ui

import kotlin.math.abs

/**
 * The open conversation switches by horizontal swipe along the chat-list order. The decision
 * geometry here is pure: it only picks the neighbour, the committed direction and whether a drag
 * may start.
 */
object ChatSwitch {

    /** Drag distance that commits the switch. */
    const val TRIGGER_DP = 72

    /** How far the crossed-over chat follows the finger. */
    const val FOLLOW = 0.3f

    /** Duration of the crossfade onto the new chat after a committed switch. */
    const val CROSS_FADE_MS = 200

    /** The entry [step] along [order] from [current] (`+1` = next row down, `-1` = up),
     * or null at either edge / when [current] is not listed / for a zero step. */
    fun <T> neighbour(order: List<T>, current: T, step: Int): T? {
        val index = order.indexOf(current)
        // A zero step would return [current] itself. indexOf gives -1 when it is absent.
        if (index < 0 || step == 0) return null
        // Past either end gives null, e.g. index 0 with step -1.
        return order.getOrNull(index + step)
    }

    /**
     * The switch direction an in-progress drag commits, or 0 while it hasn't: wider than it is
     * tall and at least [trigger] long. `1` when moving the reading direction's forward way (left
     * in LTR), `-1` the other way.
     */
    fun step(dx: Float, dy: Float, trigger: Float, rightToLeft: Boolean): Int = when {
        abs(dx) < trigger -> 0
        // A tie counts as vertical, so an exact diagonal never commits.
        abs(dy) >= abs(dx) -> 0
        else -> if (if (rightToLeft) dx > 0f else dx < 0f) 1 else -1
    }

    /**
     * Gate for arming a drag: an empty composer (text in progress wins over the gesture) and, when
     * [backEdge] is positive, a start clear of the back-gesture edge (the left edge in LTR, the
     * right edge in RTL).
     */
    fun allowed(
        composerText: String,
        startX: Float,
        screenWidth: Float,
        rightToLeft: Boolean,
        backEdge: Float = 0f,
    ): Boolean {
        if (composerText.isNotEmpty()) return false
        // Zero or a negative value disables the edge check.
        if (backEdge <= 0f) return true
        // The comparisons are strict, so a start exactly on the edge boundary is refused.
        return if (rightToLeft) startX < screenWidth - backEdge else startX > backEdge
    }
}
