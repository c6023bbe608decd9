package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.delay

// Ends a direct call that is still not in the call after 20 seconds.
internal suspend fun watchDirect(gen: Long, app: Context) {
    delay(20_000)
    // Only acts for the current generation. Any phase but IN_CALL counts as not connected.
    if (SignalCalls.isCurrent(gen) && SignalCalls.mutableState.value?.phase != CallPhase.IN_CALL) {
        SignalCalls.hangUp(app, CallNote(R.string.mesh_call_no_path), CallEnd.FAILED)
    }
}
