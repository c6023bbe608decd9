/*
 * Orders pairs newest first by the time of their chat entry.
 */
package com.renvotro.midnightmessenger.signalpilot

class GroupInboxComparator : Comparator<Pair<*, ChatEntry?>> {
    override fun compare(o1: Pair<*, ChatEntry?>, o2: Pair<*, ChatEntry?>): Int {
        // A missing entry counts as 0L, so it sorts after any positive time.
        val a = o1.second?.at ?: 0L
        val b = o2.second?.at ?: 0L
        return b.compareTo(a)
    }
}
