/*
 * Orders relay messages oldest first by receive time, exactly as ReceiveHomeComparator does.
 */
package com.renvotro.midnightmessenger.signalpilot

class ReceiveHomeLambdaComparator : Comparator<RelayMessage> {
    override fun compare(o1: RelayMessage, o2: RelayMessage): Int {
        val a = o1.receivedAt
        val b = o2.receivedAt
        return a.compareTo(b)
    }
}
