/*
 * Orders story items newest first by send time, exactly as TrimStoriesComparator does.
 */
package com.renvotro.midnightmessenger.signalpilot

class TrimStoriesLambdaComparator : Comparator<StoryItem> {
    override fun compare(o1: StoryItem, o2: StoryItem): Int {
        val a = o1.sentAt
        val b = o2.sentAt
        return b.compareTo(a)
    }
}
