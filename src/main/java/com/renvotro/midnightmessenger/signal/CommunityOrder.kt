package com.renvotro.midnightmessenger.signal

import java.util.Locale
import kotlin.comparisons.compareBy

/**
 * Ordering of the Community tab: the default rank of official communities, the user's saved order, and
 * its text form.
 */
object CommunityOrder {

    /** Cap on how many saved ids are written or read. */
    const val MAX_SAVED = 500

    /** The preset handles in their hand-picked order, without "midnightselect" and "carriermsg". */
    val DEFAULT_HANDLES: List<String> =
        OnboardingCommunities.MIDNIGHT_HANDLES.map { (handle) -> handle }
            .filter { it != "midnightselect" && it != "carriermsg" }

    /**
     * An official row's own [order] when it has a real one; otherwise the 1-based position of [handle]
     * (case-insensitive, without a leading "@") in [DEFAULT_HANDLES], or null when it isn't there.
     */
    fun rank(handle: String?, official: Boolean, order: Int?): Int? {
        // Int.MAX_VALUE counts as no order. A non-official row's order is always ignored.
        if (official && order != null && order != Int.MAX_VALUE) return order
        // Example: "@Foo" looks up "foo". A null handle is never found, so it gets no rank.
        val index = DEFAULT_HANDLES.indexOf(handle?.lowercase(Locale.ROOT)?.removePrefix("@"))
        return if (index >= 0) index + 1 else null
    }

    /** Sorts by rank, unranked last; ties keep their original order. */
    fun <T> sorted(items: List<T>, rankOf: (T) -> Int?): List<T> =
        items.withIndex()
            .sortedWith(compareBy({ rankOf(it.value) ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }

    /**
     * The items named in [saved] first, in that order, then the rest in [defaultOrder]'s order. Saved ids
     * with no matching item are skipped.
     */
    fun <T> personal(defaultOrder: List<T>, idOf: (T) -> String, saved: List<String>): List<T> {
        if (saved.isEmpty()) return defaultOrder
        val byId = defaultOrder.associateBy(idOf)
        // distinct so a repeated saved id places its item only once.
        val picked = saved.distinct().mapNotNull { byId[it] }
        val pickedIds = picked.map(idOf).toSet()
        return picked + defaultOrder.filter { idOf(it) !in pickedIds }
    }

    /** Moves the item at [from] to [to] (clamped to the list); an out-of-range [from] changes nothing. */
    fun <T> move(list: List<T>, from: Int, to: Int): List<T> {
        // This also guards the empty list, where coerceIn(0, -1) would throw.
        if (from !in list.indices) return list
        val target = to.coerceIn(0, list.lastIndex)
        if (from == target) return list
        // target is an index into the shortened list. For example, [a,b,c] moving 0 to 9 clamps to
        // 2, giving [b,c,a].
        return list.toMutableList().apply { add(target, removeAt(from)) }
    }

    /**
     * Newline is the separator, so ids containing one are dropped. Filtering after take means
     * dropped ids still count toward the cap.
     */
    fun encode(ids: List<String>): String =
        ids.distinct().take(MAX_SAVED).filter { it.isNotBlank() && '\n' !in it }.joinToString("\n")

    /**
     * Trims each line and applies distinct and the cap again, so text not written by encode is
     * also bounded.
     */
    fun decode(text: String): List<String> =
        text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(MAX_SAVED)
}
