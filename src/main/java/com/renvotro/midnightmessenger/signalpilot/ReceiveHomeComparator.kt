/*
 * Orders relay messages oldest first by receive time, in ascending order.
 */
package com.renvotro.midnightmessenger.signalpilot

class ReceiveHomeComparator : Comparator<RelayMessage> {
    override fun compare(o1: RelayMessage, o2: RelayMessage): Int {
        val a = o1.receivedAt
        val b = o2.receivedAt
        return a.compareTo(b)
    }
}
