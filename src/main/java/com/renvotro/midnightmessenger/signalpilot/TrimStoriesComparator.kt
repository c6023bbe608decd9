/*
 * Orders story items newest first by send time, because the operands are swapped.
 */
package com.renvotro.midnightmessenger.signalpilot

class TrimStoriesComparator : Comparator<StoryItem> {
    override fun compare(o1: StoryItem, o2: StoryItem): Int {
        val a = o1.sentAt
        val b = o2.sentAt
        return b.compareTo(a)
    }
}
