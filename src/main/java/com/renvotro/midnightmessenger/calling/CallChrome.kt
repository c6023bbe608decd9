package com.renvotro.midnightmessenger.calling

/**
 * The pure parts of the call chrome: where a dragged control finishes, and
 * whether it fades at all.
 *
 * Kept apart from the view so that this behaviour can be unit-tested without
 * a screen behind it.
 */
object CallChrome {

    const val WIDTH: Int = 100
    const val HEIGHT: Int = 150

    /** How long the controls stay before they hide. */
    const val HIDE_AFTER_MS: Long = 3_500

    const val HEADER_CLEAR: Int = 150

    const val CONTROLS_CLEAR: Int = 236

    /** The glyph sent as a quick reaction. */
    const val QUICK_REACTION: String = "❤️"

    enum class Corner(val left: Boolean, val top: Boolean) {
        TOP_LEFT(true, true),
        TOP_RIGHT(false, true),
        BOTTOM_LEFT(true, false),
        BOTTOM_RIGHT(false, false),
    }

    data class Area(val left: Float, val top: Float, val right: Float, val bottom: Float)

    data class Spot(val x: Float, val y: Float)

    /** Which corner the controls take, and whether the drop tucks them at the edge. */
    data class Settle(val corner: Corner, val tucked: Boolean)

    /** The corner the controls start in. */
    val START = Corner.TOP_RIGHT

    /**
     * The corner a dragged control settles to: the nearest one to where it is
     * let go. It is tucked when its centre was dropped outside the area.
     */
    fun settle(x: Float, y: Float, w: Float, h: Float, area: Area): Settle {
        // This compares the control's centre, not its edge, with the middle of the area. For
        // example, x 400 and w 100 in an area from 0 to 1000 give a centre of 450, so the control
        // goes left.
        val left = x + w / 2 < (area.left + area.right) / 2
        val top = y + h / 2 < (area.top + area.bottom) / 2
        // A centre exactly on a midline counts as right or bottom, since both tests are strict.
        val corner = when {
            left && top   -> Corner.TOP_LEFT
            top           -> Corner.TOP_RIGHT
            left          -> Corner.BOTTOM_LEFT
            else          -> Corner.BOTTOM_RIGHT
        }
        // Only a horizontal overshoot tucks. A centre dropped above or below the area still
        // settles untucked.
        val tucked = x + w / 2 < area.left || x + w / 2 > area.right
        return Settle(corner, tucked)
    }

    /**
     * Where a settled corner puts the view.
     *
     * When the area is too short for a bottom placement, the view goes to the
     * top instead, so it never leaves the screen.
     */
    fun place(corner: Corner, w: Float, h: Float, area: Area, margin: Float): Spot {
        val x = if (corner.left) area.left + margin else area.right - margin - w
        val hi = area.bottom - margin - h
        val lo = area.top + margin
        // For example, bottom 200, top 0, margin 16 and height 180 give hi 4, which is below lo
        // 16, so the view takes the top spot.
        return Spot(x, if (corner.top || hi < lo) lo else hi)
    }

    /** Whether the controls fade at all. */
    fun autoHides(
        videoShown: Boolean,
        connected: Boolean,
        problem: Boolean,
        questionOpen: Boolean,
        screenReader: Boolean,
    ): Boolean = videoShown && connected && !problem && !questionOpen && !screenReader

    /** Whether tapping the remote view swaps it big. */
    fun canSwap(group: Boolean, theirVideo: Boolean, myVideo: Boolean): Boolean =
        !group && theirVideo && myVideo
}
