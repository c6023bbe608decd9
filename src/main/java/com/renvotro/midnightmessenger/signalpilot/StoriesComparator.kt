/*
 * Orders story items oldest first by send time, in ascending order.
 */
package com.renvotro.midnightmessenger.signalpilot

class StoriesComparator : Comparator<StoryItem> {
    override fun compare(o1: StoryItem, o2: StoryItem): Int {
        val a = o1.sentAt
        val b = o2.sentAt
        return a.compareTo(b)
    }
}
