package com.renvotro.midnightmessenger.ui

/**
 * The seal's opening motion: a press in, a hold, and a fade out. Pure maths, so it reshapes
 * without a frame renderer.
 */
object SealOpen {

    const val TOTAL_MS = 400L
    const val FADE_IN_MS = 120L
    const val HOLD_UNTIL_MS = 280L
    const val PRESS_MS = 240L

    /** How long after launch the motion may still play. */
    const val LAUNCH_WINDOW_MS = 5_000L

    data class Frame(val scale: Float, val alpha: Float)

    /**
     * Process-wide and never reset, so only the first claim after the process starts returns true.
     */
    private var played = false

    /** Claim the once-per-process animation. Repeat attempts always read as false, which keeps
     *  recomposition from restarting the motion. */
    @Synchronized
    fun claim(): Boolean {
        if (played) return false
        played = true
        return true
    }

    /** True only for the first showing this launch, within the launch window, and when the motion
     *  setting is LIVELY or GENTLE. */
    fun plays(motion: MomentsMotion, sinceLaunchMs: Long, firstThisLaunch: Boolean): Boolean =
        firstThisLaunch && sinceLaunchMs in 0..LAUNCH_WINDOW_MS &&
            (motion == MomentsMotion.LIVELY || motion == MomentsMotion.GENTLE)

    /** The scale the seal presses in from; LIVELY presses harder. */
    fun pressFrom(motion: MomentsMotion): Float =
        if (motion == MomentsMotion.LIVELY) 1.35f else 1.2f

    fun frame(ms: Long, motion: MomentsMotion): Frame {
        // Clamping makes negative times show the first frame and late times the last: alpha 0,
        // scale 0.92.
        val t = ms.coerceIn(0, TOTAL_MS)
        val pressFrom = pressFrom(motion)

        val alpha =
            when {
                t < FADE_IN_MS -> t / FADE_IN_MS.toFloat()
                t <= HOLD_UNTIL_MS -> 1f
                else -> 1f - (t - HOLD_UNTIL_MS) / (TOTAL_MS - HOLD_UNTIL_MS).toFloat()
            }

        val scale =
            if (t < PRESS_MS) {
                // Ease out from pressFrom down to 1 over the press.
                val e = 1f - t / PRESS_MS.toFloat()
                // For example, LIVELY at 120 ms gives e = 0.5 and scale 1.35 - 0.35 × 0.75 ≈ 1.09,
                // reaching exactly 1 at PRESS_MS.
                pressFrom + (1f - pressFrom) * (1f - e * e)
            } else if (t <= HOLD_UNTIL_MS) {
                1f
            } else {
                1f - (t - HOLD_UNTIL_MS) * 0.08f / (TOTAL_MS - HOLD_UNTIL_MS)
            }

        return Frame(scale, alpha.coerceIn(0f, 1f))
    }
}
