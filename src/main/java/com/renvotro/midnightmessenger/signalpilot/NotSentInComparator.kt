/*
 * Orders chat entries oldest first by their at timestamp.
 */
package com.renvotro.midnightmessenger.signalpilot

class NotSentInComparator : Comparator<ChatEntry> {
    override fun compare(o1: ChatEntry, o2: ChatEntry): Int {
        val a = o1.at
        val b = o2.at
        return a.compareTo(b)
    }
}
