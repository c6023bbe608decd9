/*
 * Orders peer and entry pairs newest first by entry time; the entry is never null.
 */
package com.renvotro.midnightmessenger.signalpilot

class LatestPerPeerComparator : Comparator<Pair<*, ChatEntry>> {
    override fun compare(o1: Pair<*, ChatEntry>, o2: Pair<*, ChatEntry>): Int {
        val a = o1.second.at
        val b = o2.second.at
        return b.compareTo(a)
    }
}
