package com.renvotro.midnightmessenger.signalpilot

/**
 * How a call with many people on it is laid out.
 *
 * Everything here is pure, so the behaviour is predictable rather than
 * reactive.
 */
object GroupLayout {

    enum class Mode(val id: String) {
        SPEAKER("speaker"), GALLERY("gallery"), SHARED("shared"), VIDEO_ONLY("video_only");

        companion object {
            /**
             * A null or unknown id gives null, leaving the fallback to the caller.
             */
            fun of(id: String?): Mode? = values().firstOrNull { it.id == id }
        }
    }

    /** Tiles per page in gallery. */
    const val PER_PAGE = 6

    val DEFAULT = Mode.GALLERY

    /** Whether a mode can be shown right now. A screen we are not receiving is no screen. */
    fun available(mode: Mode, sharing: Boolean): Boolean =
        mode != Mode.SHARED || sharing

    /** The next mode on swipe, skipping anything unavailable. */
    fun next(mode: Mode, sharing: Boolean): Mode {
        val all = Mode.values()
        val start = all.indexOf(mode)
        // Starting at 1 skips the current mode, and i equal to size lands back on it, so every
        // mode is tried once in wrap-around order.
        for (i in 1..all.size) {
            val candidate = all[(start + i) % all.size]
            if (available(candidate, sharing)) return candidate
        }
        return mode
    }

    /** How many pages a set of tiles makes. */
    fun pages(count: Int): Int = maxOf(1, (count + PER_PAGE - 1) / PER_PAGE)

    /** The tiles on one page. Clamped, since the count changes under you. */
    fun <T> page(order: List<T>, index: Int): List<T> {
        // An out-of-range index snaps to the first or last page. With no tiles, page 0 is an empty
        // list.
        val page = index.coerceIn(0, pages(order.size) - 1)
        return order.drop(page * PER_PAGE).take(PER_PAGE)
    }

    /**
     * Whether the layout control should be offered: a one-to-one call only
     * gets it while a screen is being shared.
     */
    fun layoutButton(oneToOne: Boolean, sharing: Boolean): Boolean =
        !oneToOne || sharing

    // ---- speaker detection ------------------------------------------------

    const val LABEL_MS = 1_000L

    /** A different speaker must win this long before the stage changes. */
    const val SPEAK_MS = 1_500L

    /** And the current one keeps the stage at least this long. */
    const val HOLD_MS = 3_000L

    /**
     * The speaker stage. While nobody speaks the stage stays where it is.
     * A pin overrides auto-highlight while the pinned person is present.
     */
    class Stage {
        var stage: String? = null
            private set
        private var candidate: String? = null
        private var candidateSince = 0L
        private var since = 0L

        fun update(nowMs: Long, order: List<String>, speaking: List<String>,
                   pinned: String?): String? {
            // A pin only counts while that person is in the order. Otherwise automatic
            // highlighting takes over.
            if (pinned != null && pinned in order) {
                if (stage != pinned) { stage = pinned; since = nowMs }
                candidate = null
                return stage
            }
            // When the stage holder has left, the first present member takes the stage and the
            // hold timer restarts.
            if (stage == null || stage !in order) {
                stage = order.firstOrNull(); since = nowMs; candidate = null
            }
            // The first speaker in the given list who is still present.
            val next = speaking.firstOrNull { it in order }
            if (next == null || next == stage) { candidate = null; return stage }
            // The timer restarts only when a different speaker appears. Silence already cleared
            // the candidate above, so a pause breaks the streak.
            if (next != candidate) { candidate = next; candidateSince = nowMs }
            // Both limits must pass. If the stage changed at 0 and a candidate has spoken since
            // 1000, the switch waits until 3000, not 2500.
            if (nowMs - candidateSince >= SPEAK_MS && nowMs - since >= HOLD_MS) {
                stage = next; since = nowMs; candidate = null
            }
            return stage
        }
    }

    // ---- a layout that holds still ------------------------------------------

    /**
     * How long a departed member's tile keeps its place. A reconnect inside
     * this window lands back in the same position.
     */
    const val REJOIN_MS = 60_000L

    class Modes(chosen: Mode?) {
        /**
         * Sharing is off at construction, so a stored SHARED choice falls back to the default.
         */
        var chosen: Mode = chosen?.takeIf { it != Mode.SHARED } ?: DEFAULT
            private set
        private var sharing = false
        var shown: Mode = this.chosen
            private set

        /** Updates whether a screen is being shared. Returns the mode to render. */
        fun setSharing(on: Boolean): Mode {
            // Only the change into sharing forces SHARED. Repeated true calls keep whatever the
            // user picked since.
            if (on && !sharing) shown = Mode.SHARED
            if (!on && sharing) shown = chosen
            sharing = on
            return shown
        }

        /** A deliberate choice becomes the chosen mode, except the shared screen. */
        fun choose(mode: Mode): Mode {
            if (!available(mode, sharing)) return shown
            shown = mode
            if (mode != Mode.SHARED) chosen = mode
            return shown
        }

        /** Swiping chooses the next available mode. */
        fun swipe(): Mode = choose(next(shown, sharing))
    }

    class Order {
        private class Entry(val id: String, var goneAt: Long?)
        private val entries = mutableListOf<Entry>()

        /**
         * The order to render, updated for who is here now. Positions survive
         * people leaving and returning, within the window.
         */
        fun update(nowMs: Long, present: List<String>): List<String> {
            val now = present.toSet()
            for (e in entries) {
                if (e.id in now) e.goneAt = null else if (e.goneAt == null) e.goneAt = nowMs
            }
            /**
             * Entries gone for REJOIN_MS or longer are dropped. Someone returning after that is
             * appended at the end.
             */
            entries.removeAll { e -> e.goneAt != null && nowMs - e.goneAt!! >= REJOIN_MS }
            val known = entries.map { it.id }.toMutableSet()
            /**
             * known.add also drops duplicate ids within present.
             */
            for (m in present) if (known.add(m)) entries.add(Entry(m, null))
            // Only present members are rendered; gone-but-remembered entries
            // keep their slot so a rejoin has somewhere to land.
            return entries.filter { it.goneAt == null }.map { it.id }
        }
    }
}
