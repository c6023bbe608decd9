package com.renvotro.midnightmessenger.signal

/** Orders map entries so the one keyed by [me] comes first. */
internal class ReactionListDialogSortComparator<T>(private val me: String) : Comparator<T> {
    /**
     * False sorts before true. All entries other than [me] compare as equal.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Map.Entry<*, *>).key != me, (b as Map.Entry<*, *>).key != me)
}
