/*
 * Empties a loaded draft only while its text still equals the sent text, so a newer edit is never
 * wiped.
 */
package com.renvotro.midnightmessenger.data

import kotlinx.coroutines.flow.MutableStateFlow

object DraftHandoffPolicy {
    fun clearIfUnchanged(
        flow: MutableStateFlow<TextDraftState>,
        sentText: String,
    ): Boolean {
        while (true) {
            val current = flow.value
            if (!current.loaded || current.text != sentText) return false
            // A failed compare-and-set means another writer changed the state, so the loop rereads
            // it.
            if (flow.compareAndSet(current, current.copy(text = "", saved = false, error = null))) return true
        }
    }
}
