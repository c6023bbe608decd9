/*
 * Runs a suspending task, shows its returned text as the notice (null empties it), then clears
 * busy.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

// The work's result becomes the notice.
private suspend fun runNoticeWork(
    work: suspend () -> String?,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val err = work()
    notice.value = err
    busy.value = false
}
