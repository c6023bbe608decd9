package com.renvotro.midnightmessenger.calling

/**
 * The floating bubble a call can be folded into, pinned to the nearer edge of the screen.
 */
object CallBubble {

    enum class Phase { RINGING_IN, CALLING_OUT, CONNECTING, IN_CALL, ENDED }

    /** Which window, if any, the call owns. */
    enum class View {
        NONE,
        FULL,
        BUBBLE,
    }

    /** Which side of the screen the bubble sits at. */
    enum class Edge { LEFT, RIGHT }

    /**
     * Which window the call owns: none without a phase, full screen for a call that cannot be
     * minimised, otherwise a bubble when minimised.
     */
    fun view(phase: Phase?, minimised: Boolean): View = when {
        phase == null -> View.NONE
        // A ringing or ended call stays full screen even when minimised is asked for.
        !canMinimise(phase) -> View.FULL
        minimised -> View.BUBBLE
        else -> View.FULL
    }

    /** What the bubble says. */
    enum class Status { TIMER, RECONNECTING, CALLING, CONNECTING, NONE }

    /**
     * The live timer shows only once the call is in progress; before that the bubble shows a word.
     */
    fun status(phase: Phase, reconnecting: Boolean): Status = when {
        // Checked before reconnecting, so a ringing or ended call never shows a reconnecting
        // status.
        !canMinimise(phase) -> Status.NONE
        reconnecting -> Status.RECONNECTING
        phase == Phase.IN_CALL -> Status.TIMER
        // After the checks above, only CONNECTING reaches the final branch.
        phase == Phase.CALLING_OUT -> Status.CALLING
        else -> Status.CONNECTING
    }

    /** What the bubble draws: their live video, or an avatar. */
    enum class Tile { VIDEO, AVATAR }

    /** The bubble's tile: video only for a one-to-one call where they send video. */
    fun tile(group: Boolean, theirVideo: Boolean): Tile =
        if (!group && theirVideo) Tile.VIDEO else Tile.AVATAR

    /** Only an outgoing, connecting or live call can be folded away. */
    fun canMinimise(phase: Phase): Boolean =
        phase == Phase.CALLING_OUT || phase == Phase.CONNECTING || phase == Phase.IN_CALL

    /** Where the bubble comes to rest, stuck to one edge. */
    data class Spot(val edge: Edge, val x: Float, val y: Float)

    /**
     * Bounds of the space the bubble may sit in, with right and bottom as the far edges.
     */
    data class Area(val left: Float, val top: Float, val right: Float, val bottom: Float)

    /** The nearer edge, from where the drag ended. */
    fun snap(x: Float, y: Float, w: Float, h: Float, area: Area, margin: Float): Spot {
        /**
         * Compares the bubble's centre with the area's centre, and a tie goes right. For an area
         * from 0 to 400 and a bubble at x 140 with width 100, the centre 190 is below 200, so the
         * bubble goes left.
         */
        val edge = if (x + w / 2f < (area.left + area.right) / 2f) Edge.LEFT else Edge.RIGHT
        return place(edge, y, w, h, area, margin)
    }

    /** The bubble at [edge]; a kept height is clamped into the area, a missing one starts at the top. */
    fun place(edge: Edge, y: Float?, w: Float, h: Float, area: Area, margin: Float): Spot {
        // On the right the width is subtracted, so the bubble's far side sits margin away from the
        // edge.
        val x = if (edge == Edge.LEFT) area.left + margin else area.right - margin - w
        val top = area.top + margin
        val bottom = area.bottom - margin - h
        val want = y ?: top
        val fits = !(bottom < top) // an area too short for the bubble pins it to the top
        return Spot(edge, x, if (fits) want.coerceIn(top, bottom) else top)
    }
}
