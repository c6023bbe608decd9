/*
 * Orders incoming live locations newest first by send time, because the operands are swapped.
 */
package com.renvotro.midnightmessenger.signalpilot

class IncomingLiveLocationsComparator : Comparator<LiveLocation.Incoming> {
    override fun compare(o1: LiveLocation.Incoming, o2: LiveLocation.Incoming): Int {
        val a = o1.sentAt
        val b = o2.sentAt
        return b.compareTo(a)
    }
}
