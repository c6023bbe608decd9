package com.renvotro.midnightmessenger.ui

/** One strip as the latest.json API returns it. */
data class FunniesStrip(
    val number: Int,
    val series: String,
    val title: String,
    val date: String,
    val image: String,
    val imageWebp: String?,
    val width: Int,
    val height: Int,
    val alt: String,
    val label: String,
    val trueStory: String?,
    val sourceName: String?,
    val sourceUrl: String?,
) {
    /** width/height, or a fixed wide default when either is unknown. */
    val aspect: Float
        get() = if (width > 0 && height > 0) width.toFloat() / height else 2.9268293f
}
