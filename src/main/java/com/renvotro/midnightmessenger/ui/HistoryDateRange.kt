/*
 * Half-open time span with a display label; start must come before end.
 */
package com.renvotro.midnightmessenger.ui

data class HistoryDateRange(
    val startInclusive: Long,
    val endExclusive: Long,
    val label: String,
) {
    init {
        // Throws IllegalArgumentException on empty or reversed spans.
        require(startInclusive < endExclusive)
    }

    fun includes(time: Long): Boolean =
        time >= startInclusive && time < endExclusive
}
