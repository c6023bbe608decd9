/*
 * If an undo record is set, this clears it after 15 seconds. If the coroutine is cancelled during
 * the delay, the record stays.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.DraftUndo

import kotlinx.coroutines.delay

internal suspend fun expireDraftUndo(draftUndo: MutableState<DraftUndo?>) {
    if (draftUndo.value != null) {
        delay(15_000)
        draftUndo.value = null
    }
}
