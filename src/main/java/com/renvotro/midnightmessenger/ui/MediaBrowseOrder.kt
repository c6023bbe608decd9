package com.renvotro.midnightmessenger.ui

/** Newest/oldest ordering for the media browser. */
enum class MediaBrowseOrder(val label: String) {
    /**
     * NEWEST is the default order in MediaBrowseOptions.
     */
    NEWEST("Newest first"),
    OLDEST("Oldest first"),
}
