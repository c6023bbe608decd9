package com.renvotro.midnightmessenger.signal

object HomeSafeRules {

    const val MAX_PEOPLE = 5
    const val MAX_NOTE = 80

    /** Who may be suggested: not me, not an AI host, not blocked, without duplicates. */
    fun eligible(
        people: List<String>,
        me: String?,
        isAiHost: (String) -> Boolean,
        isBlocked: (String) -> Boolean,
    ): List<String> = people.filter { it != me && !isAiHost(it) && !isBlocked(it) }.distinct()

    /** The saved list, kept to who still qualifies, at most MAX_PEOPLE. */
    fun current(saved: List<String>, eligible: List<String>): List<String> =
        saved.filter { it in eligible }.distinct().take(MAX_PEOPLE)

    /** Toggled off when present, refused once full, otherwise added. */
    fun toggle(picked: List<String>, peer: String): List<String> = when {
        // A peer already picked can always be removed, even when the list is full.
        peer in picked -> picked - peer
        // A full list comes back unchanged; no one is dropped to make room.
        picked.size >= MAX_PEOPLE -> picked
        else -> picked + peer
    }

    /** Line one always, line two only when there is a note (trimmed, at most MAX_NOTE chars). */
    fun message(line: String, note: String): String {
        // The note is trimmed before the cut, so surrounding spaces don't count toward MAX_NOTE.
        val text = note.trim().take(MAX_NOTE)
        return if (text.isEmpty()) line else "$line\n$text"
    }
}
