package com.renvotro.midnightmessenger.data

/**
 * Defaults to UNSORTED with no note; toString hides both fields.
 */
data class SavedDetails(
    val collection: SavedCollection = SavedCollection.UNSORTED,
    val note: String = "",
) {
    override fun toString(): String = "SavedDetails(redacted)"
}
