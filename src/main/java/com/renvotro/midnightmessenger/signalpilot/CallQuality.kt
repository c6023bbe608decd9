package com.renvotro.midnightmessenger.signalpilot

/**
 * CallQuality — the call-quality decision rule.
 *
 * Stateless except Tracker and Tip, which carry the small per-call state
 * the on-screen label needs.
 */
object CallQuality {

    enum class Level(val id: String, val bars: Int) {
        CHECKING("checking", 0),
        STEADY("steady", 3),
        UNSTEADY("unsteady", 2),
        WEAK("weak", 1),
        RECONNECTING("reconnecting", 0),
        ;

        /**
         * Only settled levels rank above zero, so worst() never picks CHECKING or RECONNECTING
         * over a real verdict.
         */
        internal val rank: Int
            get() = when (this) {
                STEADY -> 1
                UNSTEADY -> 2
                WEAK -> 3
                else -> 0
            }

        val settled: Boolean get() = rank > 0

        companion object {
            /**
             * Returns null for a null or unrecognised id.
             */
            fun of(id: String?): Level? = values().firstOrNull { it.id == id }
        }
    }

    enum class WeakLine(val id: String) {
        YOURS("yours"),
        THEIRS("theirs"),
        BOTH("both"),
        UNKNOWN("unknown"),
    }

    /** Lines to enter unsteady and weak, and the lower lines to fall back below. */
    class Lines(
        val unsteadyFrom: Double,
        val weakFrom: Double,
        val backToSteadyBelow: Double,
        val backToUnsteadyBelow: Double,
    )

    class Thresholds(
        val lossPct: Lines = Lines(3.0, 10.0, 2.0, 7.0),
        val rttMs: Lines = Lines(450.0, 900.0, 380.0, 800.0),
        val jitterMs: Lines = Lines(40.0, 100.0, 30.0, 80.0),
        val frozenSec: Lines = Lines(0.5, 2.5, 0.1, 1.5),
        val freezes: Lines = Lines(1.0, 3.0, 1.0, 3.0),
        val windowMs: Long = 10_000,
        val holdWorseMs: Long = 6_000,
        val holdBetterMs: Long = 10_000,
        val tipAfterMs: Long = 10_000,
    )

    val DEFAULTS = Thresholds()

    class Reading(
        val livekit: String? = null,
        val lossPct: Double? = null,
        val rttMs: Int? = null,
        val jitterMs: Int? = null,
        val frozenSec: Double? = null,
        val freezes: Int? = null,
    ) {
        override fun equals(other: Any?): Boolean =
            other is Reading &&
                livekit == other.livekit &&
                lossPct == other.lossPct &&
                rttMs == other.rttMs &&
                jitterMs == other.jitterMs &&
                frozenSec == other.frozenSec &&
                freezes == other.freezes

        override fun hashCode(): Int =
            listOf(livekit, lossPct, rttMs, jitterMs, frozenSec, freezes).hashCode()

        override fun toString(): String =
            "Reading(livekit=$livekit, loss=$lossPct, rtt=$rttMs, jitter=$jitterMs, frozen=$frozenSec, freezes=$freezes)"
    }

    // LiveKit's own connection-quality verdicts.
    private val LIVEKIT_BAD = setOf("poor", "lost")
    private val LIVEKIT_OK = setOf("good", "excellent")

    /**
     * Signals with a null value are left out, so they neither vote in enter() nor block recovery
     * in below().
     */
    private fun signals(r: Reading, t: Thresholds): List<Pair<Double, Lines>> = listOfNotNull(
        r.lossPct?.let { it to t.lossPct },
        r.rttMs?.let { it.toDouble() to t.rttMs },
        r.jitterMs?.let { it.toDouble() to t.jitterMs },
        r.frozenSec?.let { it to t.frozenSec },
        // The freeze count only counts when there is no frozen-seconds total.
        if (r.frozenSec == null) r.freezes?.let { it.toDouble() to t.freezes } else null,
    )

    private fun worst(levels: List<Level>): Level? = levels.maxByOrNull { it.rank }

    private fun enter(r: Reading, t: Thresholds): Level? {
        val votes = mutableListOf<Level>()
        val lk = r.livekit
        // A LiveKit verdict outside both sets, such as "unknown", casts no vote; with no signals
        // either, enter() returns null.
        if (lk != null) {
            if (lk in LIVEKIT_BAD) votes += Level.WEAK
            else if (lk in LIVEKIT_OK) votes += Level.STEADY
        }
        for ((value, lines) in signals(r, t)) {
            votes += when {
                value >= lines.weakFrom -> Level.WEAK
                value >= lines.unsteadyFrom -> Level.UNSTEADY
                else -> Level.STEADY
            }
        }
        return worst(votes)
    }

    private fun below(r: Reading, t: Thresholds, steady: Boolean): Boolean {
        // Any LiveKit verdict other than good, excellent or "unknown" blocks
        // recovery.
        val lk = r.livekit
        if (lk != null && lk !in LIVEKIT_OK && lk != "unknown") return false
        return signals(r, t).all { (value, lines) ->
            value < (if (steady) lines.backToSteadyBelow else lines.backToUnsteadyBelow)
        }
    }

    /** The bare per-sample verdict before any hold; null means "still measuring". */
    fun level(r: Reading, current: Level, t: Thresholds = DEFAULTS): Level? {
        val entered = enter(r, t) ?: return null
        // Getting better needs every signal under the lower fall-back line. With current WEAK and
        // loss 8.0, entry says UNSTEADY, but 8.0 is not below 7.0, so WEAK stays; at 6.5 it drops
        // to UNSTEADY.
        if (current.settled && entered.rank < current.rank) {
            if (below(r, t, steady = true)) return Level.STEADY
            if (current == Level.WEAK && below(r, t, steady = false)) return Level.UNSTEADY
            return current
        }
        return entered
    }

    /** True only when RTT is the lone signal at or over its weak line and LiveKit does not call it bad. */
    fun rttOnly(r: Reading, t: Thresholds = DEFAULTS): Boolean {
        if (r.livekit != null && r.livekit in LIVEKIT_BAD) return false
        r.rttMs?.takeIf { it >= t.rttMs.weakFrom } ?: return false
        // The reading is rebuilt with RTT removed, so every other signal must sit under its weak
        // line.
        return signals(Reading(r.livekit, r.lossPct, null, r.jitterMs, r.frozenSec, r.freezes), t).all { (value, lines) ->
            value < lines.weakFrom
        }
    }

    /**
     * A trailing window of samples to one reading: average RTT, worst jitter,
     * and loss and freezes from the counter deltas between the first and last
     * sample. A window with no samples is an empty reading, which level()
     * reads as "still measuring".
     */
    fun window(samples: List<CallDiagnostics.Sample>, nowMs: Long, t: Thresholds = DEFAULTS): Reading {
        // The window is (nowMs - windowMs, nowMs]. first() and last() are taken in list order, so
        // samples must be in time order.
        val s = samples.filter { it.atMs > nowMs - t.windowMs && it.atMs <= nowMs }
        if (s.isEmpty()) return Reading()
        val rtts = s.mapNotNull { it.rttMs }
        // Summing as Long keeps large RTTs from overflowing Int; the division truncates, so 100
        // and 101 average to 100.
        val rttMs = if (rtts.isEmpty()) null else (rtts.sumOf { it.toLong() } / rtts.size).toInt()
        val jitterMs = s.mapNotNull { it.jitterMs }.maxOrNull()
        var lossPct: Double? = null
        var frozenSec: Double? = null
        var freezes: Int? = null
        if (s.size >= 2) {
            val first = s.first()
            val last = s.last()
            val lost = last.audioLost - first.audioLost
            val recv = last.audioReceived - first.audioReceived
            // A negative delta, as after a counter reset, leaves the value null.
            if (lost >= 0 && recv >= 0 && recv + lost > 0) {
                // Rounds to one decimal: 1 lost of 300 gives 1000/300 = 3.33, rounded to 3, so
                // 0.3%.
                lossPct = Math.round(lost.toDouble() * 1000.0 / (recv + lost)) / 10.0
            }
            val f0 = first.freezeSec
            val f1 = last.freezeSec
            if (f0 != null && f1 != null && f1 >= f0) frozenSec = Math.round((f1 - f0) * 10.0) / 10.0
            val fc = last.freezeCount - first.freezeCount
            if (fc >= 0) freezes = fc.toInt()
        }
        return Reading(null, lossPct, rttMs, jitterMs, frozenSec, freezes)
    }

    /** Call quality is the weaker side: the worst settled level of the pair. */
    fun combined(mine: Level, theirs: Level): Level {
        if (mine == Level.RECONNECTING || theirs == Level.RECONNECTING) return Level.RECONNECTING
        // A side still checking is ignored, so one settled side alone decides; if neither is
        // settled the result is CHECKING.
        return worst(listOf(mine, theirs).filter { it.settled }) ?: Level.CHECKING
    }

    /** The line under a weak label: which side is weak. */
    fun weakLine(mine: Level, theirs: Level, mineRttOnly: Boolean = false): WeakLine? {
        // An RTT-only weak verdict counts as neither device, so with their side weak the line is
        // THEIRS, not BOTH.
        val mineServer = mine == Level.WEAK && mineRttOnly
        val myDevice = mine == Level.WEAK && !mineServer
        val theirDevice = theirs == Level.WEAK
        return when {
            myDevice && theirDevice -> WeakLine.BOTH
            myDevice -> WeakLine.YOURS
            theirDevice -> WeakLine.THEIRS
            mineServer -> WeakLine.UNKNOWN
            else -> null
        }
    }

    /**
     * The settle rule. The shown level changes only after the verdict has
     * stayed on the new side of it for the hold time: holdWorseMs to get
     * worse, holdBetterMs to get better. While waiting, the pending level
     * keeps the smallest change seen.
     */
    class Tracker(private val t: Thresholds = DEFAULTS) {
        var shown: Level = Level.CHECKING
            private set
        private var pending: Level? = null
        private var dir = 0
        private var since = 0L

        fun update(nowMs: Long, reading: Reading?, reconnecting: Boolean): Level {
            if (reconnecting) {
                shown = Level.RECONNECTING
                pending = null
                return shown
            }
            // Leaving reconnecting starts over from checking.
            if (shown == Level.RECONNECTING) {
                shown = Level.CHECKING
                pending = null
            }
            // The verdict is judged against the shown level, so the fall-back lines apply relative
            // to what is on screen.
            val target = reading?.let { level(it, shown, t) }
            // An unsettled verdict leaves pending and its timer untouched.
            if (target == null || !target.settled) return shown
            // Already showing it: nothing to wait for.
            if (target == shown) {
                pending = null
                return shown
            }
            // From checking, any verdict counts as getting worse.
            val d = if (shown == Level.CHECKING || target.rank > shown.rank) 1 else -1
            val p = pending
            // Same direction keeps the timer running and holds the mildest target. From STEADY,
            // WEAK at 0 ms then UNSTEADY at 2000 ms shows UNSTEADY at 6000 ms.
            if (p != null && d == dir) {
                if (d == 1) {
                    if (target.rank < p.rank) pending = target
                } else {
                    if (target.rank > p.rank) pending = target
                }
            } else {
                // A first verdict or a change of direction restarts the hold.
                pending = target
                since = nowMs
                dir = d
            }
            val hold = if (d == 1) t.holdWorseMs else t.holdBetterMs
            if (nowMs - since >= hold) {
                shown = pending!!
                pending = null
            }
            return shown
        }
    }

    /** The one-shot suggestion after my side stays weak for tipAfterMs. */
    class Tip(private val t: Thresholds = DEFAULTS) {
        private var weakSince: Long? = null
        private var done = false

        fun update(nowMs: Long, mine: Level): Boolean {
            // Fires at most once per Tip, even if the weak spell recurs.
            if (done) return false
            if (mine != Level.WEAK) {
                // Any non-weak level breaks the streak, so the wait starts again from zero.
                weakSince = null
                return false
            }
            val s = weakSince ?: nowMs.also { weakSince = it }
            if (nowMs - s >= t.tipAfterMs) {
                done = true
                return true
            }
            return false
        }
    }
}
