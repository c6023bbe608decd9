package com.renvotro.midnightmessenger.mesh

import android.content.Context
import androidx.compose.runtime.MutableState

/** Runs the panic wipe, then clears the busy flag and marks the wipe as done. */
internal suspend fun runPanicWipe(
    context: Context,
    busy: MutableState<Boolean>,
    wiped: MutableState<Boolean>,
) {
    OfflineMesh.panicWipe(context)
    // The flags change only after the wipe returns; an exception leaves busy set and wiped false.
    busy.value = false
    wiped.value = true
}
