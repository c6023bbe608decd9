/*
 * Holds a draft's id, text and revision, while toString hides all three.
 */
package com.renvotro.midnightmessenger.data

data class TextDraftSnapshot(
    val id: String,
    val text: String,
    val revision: Long,
) {
    override fun toString(): String = "TextDraftSnapshot(redacted)"
}
