/*
 * Passes the trimmed text and pick, which must be non-null here, to onSeal, then clears busy; a
 * null result closes, and any other string becomes the error.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

private suspend fun letterComposerSeal(onSeal: suspend (String, Long) -> String?, pick: Long?, onClose: () -> Unit, text: MutableState<String>, busy: MutableState<Boolean>, error: MutableState<String>) {
    val result = onSeal(text.value.trim(), pick!!)
    busy.value = false
    if (result == null) onClose() else error.value = result
}
