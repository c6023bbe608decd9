/*
 * Names the four jumps through search results, each with a display label.
 */
package com.renvotro.midnightmessenger.ui

enum class HistoryResultMove(val label: String) {
    NEWEST("Newest"),
    NEWER("Newer"),
    OLDER("Older"),
    OLDEST("Oldest")
}
