/*
 * Turns a map location status into a readiness flag.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.location.MapLocationState
import com.renvotro.midnightmessenger.location.MapLocationStatus

fun isCoarseLocationReady(
    state: MapLocationState
): Boolean {
    // Every status except finding and off counts as ready.
    return state.status != MapLocationStatus.FINDING &&
        state.status != MapLocationStatus.OFF
}
