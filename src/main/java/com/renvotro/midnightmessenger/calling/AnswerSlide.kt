package com.renvotro.midnightmessenger.calling

/**
 * The incoming-call "slide up to answer" maths. The handle is dragged up; letting go answers
 * only once it has been dragged far enough.
 */
object AnswerSlide {

    /** How far the handle can travel above its resting place. */
    const val MAX_LIFT = 140f

    /** The travel at which letting go answers the call. */
    const val ANSWER_LIFT = 96f

    /**
     * The lift the handle is drawn at. Clamped to the travel the handle has. With Reduce Motion on,
     * the handle is simply left where it is.
     */
    fun shown(lift: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else lift.coerceIn(0f, MAX_LIFT)

    /** Whether letting go at [lift] should answer the call. */
    fun answers(lift: Float): Boolean = lift >= ANSWER_LIFT

    /** Whether the handle has just now crossed the answering line. */
    fun crossed(before: Float, after: Float): Boolean =
        before < ANSWER_LIFT && after >= ANSWER_LIFT
}
