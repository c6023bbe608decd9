package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.MmsMediaReference

/** Position and immediate neighbours of an item inside the shown gallery. */
data class MediaGalleryPosition(
    val number: Int,
    val count: Int,
    val previous: MmsMediaReference?,
    val next: MmsMediaReference?,
) {
    /**
     * number is shown as given: 3 and 10 give "3 of 10 shown".
     */
    val label: String get() = "$number of $count shown"
    override fun toString(): String = "MediaGalleryPosition(redacted)"
}
