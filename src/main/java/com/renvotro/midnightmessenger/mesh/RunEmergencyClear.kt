package com.renvotro.midnightmessenger.mesh

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.ui.AppHaptic

/**
 * Runs the emergency clear, confirms it with a success haptic, then clears
 * the busy flag and marks the clear as done.
 */
internal suspend fun runEmergencyClear(
    context: Context,
    haptics: (AppHaptic) -> Unit,
    busy: MutableState<Boolean>,
    done: MutableState<Boolean>,
) {
    // The flags change only after the clear returns; if it throws, busy stays true and done stays
    // false.
    OfflineMesh.emergencyClear(context)
    haptics(AppHaptic.SUCCESS)
    busy.value = false
    done.value = true
}
