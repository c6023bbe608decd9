package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * No path to the peer: the call of generation [gen] ends as failed.
 */
internal fun failDirectNoPath(gen: Long) {
    // Ends the call with a no-path note, marked as failed.
    SignalCalls.finish(CallNote(R.string.mesh_call_no_path), CallEnd.FAILED, gen)
}
