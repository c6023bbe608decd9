/*
 * Pairs an expected snapshot with text, and its toString prints neither value.
 */
package com.renvotro.midnightmessenger.data

data class DraftUndo(
    val expected: TextDraftSnapshot,
    val text: String,
) {
    override fun toString(): String = "DraftUndo(redacted)"
}
