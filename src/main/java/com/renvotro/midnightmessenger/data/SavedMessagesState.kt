/*
 * Holds load flags, save times and details per ref; toString reports only flags and count.
 */
package com.renvotro.midnightmessenger.data

data class SavedMessagesState(
    val ready: Boolean = false,
    val failed: Boolean = false,
    val entries: Map<SavedMessageRef, Long> = emptyMap(),
    val details: Map<SavedMessageRef, SavedDetails> = emptyMap(),
) {
    override fun toString(): String = "SavedMessagesState(ready=$ready, failed=$failed, count=${entries.size})"
}
