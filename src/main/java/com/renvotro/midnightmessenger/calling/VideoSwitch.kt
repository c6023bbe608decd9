package com.renvotro.midnightmessenger.calling

/**
 * How a call turns into a video call, plain math with no idea Android
 * exists: who has asked, who has answered, and what the single line
 * above the call is saying right now. This is only the ASK: "turn
 * your camera on too", until the other phone says yes, no, or nothing.
 *
 * One direction at a time, and a deadline, so an ask dies by the clock
 * instead of hanging forever.
 */
object VideoSwitch {
    /** Give the other phone this long to answer an ask. */
    const val ASK_TIMEOUT_MILLIS = 30_000L

    /** How long the line above the call tells on a decline or silence. */
    const val LINE_SHOWN_MILLIS = 4_000L

    /** A "yes" arriving after our ask already timed out still starts
     *  video if it comes within this long of the ask. */
    const val LATE_YES_MILLIS = 60_000L

    /** Who opened this exchange, from YOUR side. */
    enum class Ask { MINE, THEIRS }

    /** The line above the call: the other phone said no, or didn't
     *  answer in time. Shown for a while, then it goes quiet. */
    enum class Line { DECLINED, NO_ANSWER }

    /** Camera work one state change asks of the layer above: orders
     *  the layer executes, never decides. */
    enum class Do { NOTHING, SEND_ASK, START_VIDEO_AND_SEND_YES, START_VIDEO, SEND_NO }

    /**
     * askedAt 0 means no ask on record; theySaidYes needs it above 0 to accept a late yes.
     */
    data class State(val ask: Ask? = null, val line: Line? = null, val askedAt: Long = 0L)
    data class Step(val state: State, val action: Do)

    /**
     * Our user put the camera button on. Nobody asked yet → we ask.
     * Our ask is already standing → nothing. They had already asked →
     * the tap IS the yes and our camera turns on.
     */
    fun tapCamera(s: State, now: Long): Step = when (s.ask) {
        null -> Step(State(Ask.MINE, null, now), Do.SEND_ASK)
        Ask.MINE -> Step(s, Do.NOTHING)
        Ask.THEIRS -> Step(State(), Do.START_VIDEO_AND_SEND_YES)
    }

    /** Their ask arrives. If our own ask is standing, the asks crossed
     *  and theirs counts as our yes; otherwise theirs is remembered. */
    fun theyAsked(s: State, now: Long): Step = when (s.ask) {
        // The asks crossed, so their ask counts as the answer and our yes goes out; neither side
        // waits.
        Ask.MINE -> Step(State(), Do.START_VIDEO_AND_SEND_YES)
        else -> Step(State(Ask.THEIRS, null, now), Do.NOTHING)
    }

    /** Our user answers their ask with yes or no. */
    fun answer(s: State, yes: Boolean): Step = when {
        // An answer after their ask expired or was already answered changes nothing.
        s.ask != Ask.THEIRS -> Step(s, Do.NOTHING)
        yes -> Step(State(), Do.START_VIDEO_AND_SEND_YES)
        else -> Step(State(), Do.SEND_NO)
    }

    /** They answered yes. It turns OUR camera on only if our ask is
     *  still standing — or timed out less than [LATE_YES_MILLIS] after
     *  it was made. Any other "yes" is ignored. */
    fun theySaidYes(s: State, now: Long): Step = when {
        s.ask == Ask.MINE -> Step(State(), Do.START_VIDEO)
        // This works only after tick timed our ask out, because tick keeps askedAt. For example,
        // with the ask at 10_000, a yes at 65_000 is 55_000 later, under 60_000, so video starts.
        // A yes at 70_000 is ignored.
        s.ask == null && s.askedAt > 0 && now - s.askedAt < LATE_YES_MILLIS ->
            Step(State(), Do.START_VIDEO)
        else -> Step(s, Do.NOTHING)
    }

    /** They said no: our camera stays off, the line tells on them. A
     *  "no" without our ask standing is ignored. */
    fun theySaidNo(s: State): Step = when {
        // askedAt drops to 0 here, so a yes arriving after this no is ignored.
        s.ask == Ask.MINE -> Step(State(line = Line.DECLINED), Do.NOTHING)
        else -> Step(s, Do.NOTHING)
    }

    /** Time alone. Our ask not answered within the timeout is NO ANSWER;
     *  their ask nobody answered within the timeout closes quietly. The
     *  line dissolves [LINE_SHOWN_MILLIS] after it appeared. */
    fun tick(s: State, now: Long, lineSince: Long): State {
        // The ask times out at exactly 30_000 after it was made. askedAt is kept so a late yes can
        // still start video.
        if (s.ask == Ask.MINE && now - s.askedAt >= ASK_TIMEOUT_MILLIS) {
            return State(line = Line.NO_ANSWER, askedAt = s.askedAt)
        }
        if (s.ask == Ask.THEIRS && now - s.askedAt >= ASK_TIMEOUT_MILLIS) {
            // Their unanswered ask expires without sending a no.
            return State()
        }
        // lineSince comes from the caller. copy keeps askedAt, so a late yes still counts after
        // the line fades.
        if (s.line != null && now - lineSince >= LINE_SHOWN_MILLIS) {
            return s.copy(line = null)
        }
        return s
    }

    /** Asking is possible only on a connected one-to-one call that is
     *  not video yet and not an offline direct call. */
    fun canAsk(oneToOne: Boolean, connected: Boolean, video: Boolean, offlineDirect: Boolean): Boolean =
        oneToOne && connected && !video && !offlineDirect
}
