/*
 * Describes a draft's text, its loaded, saved and error flags, and a revision number.
 */
package com.renvotro.midnightmessenger.data

data class TextDraftState(
    val text: String = "",
    val loaded: Boolean = false,
    val saved: Boolean = true,
    val error: String? = null,
    val revision: Long = 0,
) {
    /**
     * Prints only the two flags, so the text, error and revision stay out of string output.
     */
    override fun toString(): String = "TextDraftState(loaded=$loaded, saved=$saved)"
}
