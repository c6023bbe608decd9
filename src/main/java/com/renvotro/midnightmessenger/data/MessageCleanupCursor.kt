/*
 * Pairs a time with an id; construction throws IllegalArgumentException unless the id is
 * non-blank, at most 256 characters long, and contains no line breaks.
 */
package com.renvotro.midnightmessenger.data

data class MessageCleanupCursor(val time: Long, val id: String) {
    init {
        require(
            id.isNotBlank() &&
                id.length <= 256 &&
                '\n' !in id &&
                '\r' !in id
        )
    }
}
