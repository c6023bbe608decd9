/*
 * Orders map entries by their Long value in ascending order, so the smallest value comes first.
 */
package com.renvotro.midnightmessenger.signalpilot

class TypingInGroupComparator : Comparator<Map.Entry<*, Long>> {
    override fun compare(o1: Map.Entry<*, Long>, o2: Map.Entry<*, Long>): Int {
        val a = o1.value
        val b = o2.value
        return a.compareTo(b)
    }
}
