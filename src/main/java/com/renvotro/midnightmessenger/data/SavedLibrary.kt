package com.renvotro.midnightmessenger.data

/**
 * Two maps share SavedMessageRef keys; toString shows only the count of entries.
 */
data class SavedLibrary(
    val entries: Map<SavedMessageRef, Long> = emptyMap(),
    val details: Map<SavedMessageRef, SavedDetails> = emptyMap(),
) {
    override fun toString(): String = "SavedLibrary(count=${entries.size})"
}
