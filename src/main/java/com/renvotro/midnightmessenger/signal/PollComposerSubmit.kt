/*
 * Hands the trimmed question, the trimmed option list, the multi-select flag and the optional
 * close time to onSend, then stores the returned text as the error and clears busy.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

// PollComposerDialog's suspend onSend call; closes the dialog when no error comes back.
private suspend fun pollComposerSubmit(
    onSend: suspend (String, List<String>, Boolean, Long?) -> String?,
    trimmed: List<String>,
    onClose: () -> Unit,
    question: MutableState<String>,
    multi: MutableState<Boolean>,
    closesAfter: MutableState<Long?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = onSend(question.value.trim(), trimmed,
        multi.value, closesAfter.value)
    error.value = result
    busy.value = false
    // A non-null result leaves the dialog open.
    if (error.value == null) onClose()
}
