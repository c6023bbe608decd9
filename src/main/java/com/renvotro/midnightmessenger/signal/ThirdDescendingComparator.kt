package com.renvotro.midnightmessenger.signal

// Orders triples by their third value, largest first.
class ThirdDescendingComparator<T> : Comparator<Triple<*, *, Float>> {
    /**
     * Arguments are swapped for descending order. Float.compareTo ranks NaN highest, so NaN sorts
     * first.
     */
    override fun compare(a: Triple<*, *, Float>, b: Triple<*, *, Float>): Int = b.third.compareTo(a.third)
}
