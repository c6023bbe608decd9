package com.renvotro.midnightmessenger.signalpilot

/**
 * Who is in a group call, as this phone sees it, kept to data so the rules can be tested without a
 * room, a clock, or an SDK.
 */
object GroupCallRoster {

    enum class State {
        /** In the call. */
        IN,
        /** In the call on a poor connection. */
        WEAK,
        /**
         * Dropped but still holding a seat until [WINDOW_MS] has passed.
         */
        RECONNECTING,
    }

    data class Person(val id: String, val state: State, val since: Long)

    /** The lines a group call writes into the chat. */
    enum class LineKind { JOINED, LEFT }

    data class Line(val kind: LineKind, val id: String)

    data class Step(val people: List<Person>, val lines: List<Line> = emptyList())

    /**
     * How long a dropped person is kept as reconnecting before they count as having left.
     */
    const val WINDOW_MS = 60_000L

    /** How long a line stays shown. */
    const val LINE_SHOWN_MS = 4_000L

    /** Whether opening a call rings or only shows a banner: groups of 2 to [RING_MAX_MEMBERS] members ring. */
    fun start(memberCount: Int): Start = when {
        // A group of 0 or 1 members only shows a banner, since there is no one to ring.
        memberCount < 2 -> Start.BANNER
        // Example: a group of 16 rings and a group of 17 shows a banner.
        memberCount <= RING_MAX_MEMBERS -> Start.RING
        else -> Start.BANNER
    }

    enum class Start { RING, BANNER }

    const val RING_MAX_MEMBERS = 16

    /** Whether a call in a group this large must ask first. */
    fun confirmFirst(memberCount: Int): Boolean = start(memberCount) == Start.BANNER && memberCount > RING_MAX_MEMBERS

    /** The starting roster: each id once, all in. */
    fun seed(ids: List<String>, now: Long): List<Person> = ids.distinct().map { Person(it, State.IN, now) }

    /** Someone joined. A newcomer is added with a line; a reconnecting person is back in without one. */
    fun joined(people: List<Person>, id: String, now: Long): Step {
        // Looks up the first match; seed keeps one entry per id, and newcomers are only added when
        // absent.
        val had = people.firstOrNull { it.id == id }
        return when {
            // A newcomer goes at the end of the roster and gets a JOINED line.
            had == null -> Step(people + Person(id, State.IN, now), listOf(Line(LineKind.JOINED, id)))
            // A reconnecting person returns as IN with since reset and no line. A join for someone
            // already IN or WEAK changes nothing.
            had.state == State.RECONNECTING -> Step(people.map { if (it.id == id) Person(id, State.IN, now) else it })
            else -> Step(people)
        }
    }

    /** Someone stopped arriving. A drop keeps the seat as reconnecting and writes nothing; a real
     *  leaving removes the person and writes a line. */
    fun left(people: List<Person>, id: String, dropped: Boolean, now: Long): Step {
        // An id not on the roster is a no-op.
        if (people.none { it.id == id }) return Step(people)
        // The first drop marks the person RECONNECTING with since = now, which starts the window
        // that expire measures.
        if (dropped && people.firstOrNull { it.id == id }?.state != State.RECONNECTING) {
            return Step(people.map { if (it.id == id) Person(id, State.RECONNECTING, now) else it })
        }
        // A repeated drop keeps the earlier since, so the window does not restart.
        if (dropped) return Step(people) // already reconnecting
        // A real leave removes the person whatever their state, reconnecting included.
        return Step(people.filterNot { it.id == id }, listOf(Line(LineKind.LEFT, id)))
    }

    /** Connection quality moves a person between in and weak; reconnecting people are left alone. */
    fun quality(people: List<Person>, id: String, poor: Boolean, now: Long): Step {
        val had = people.firstOrNull { it.id == id } ?: return Step(people)
        if (had.state == State.RECONNECTING) return Step(people)
        val next = when {
            poor && had.state == State.IN -> State.WEAK
            !poor && had.state == State.WEAK -> State.IN
            else -> return Step(people)
        }
        // since is reset on each change between IN and WEAK.
        return Step(people.map { if (it.id == id) Person(id, next, now) else it })
    }

    /** Removes reconnecting people whose window has run out, with a left line for each. */
    fun expire(people: List<Person>, now: Long): Step {
        // The comparison is >=, so a seat ends exactly at the window. Example: dropped at 1_000
        // and checked at 61_000, the person is gone.
        val gone = people.filter { it.state == State.RECONNECTING && now - it.since >= WINDOW_MS }
        if (gone.isEmpty()) return Step(people)
        return Step(people - gone.toSet(), gone.map { Line(LineKind.LEFT, it.id) })
    }

    /** Everyone on the roster, reconnecting people included. */
    fun count(people: List<Person>): Int = people.size

    /** Whether the camera is on when joining: only for a video call started on this phone. */
    fun cameraOnAtJoin(video: Boolean, startedHere: Boolean): Boolean = video && startedHere
}
