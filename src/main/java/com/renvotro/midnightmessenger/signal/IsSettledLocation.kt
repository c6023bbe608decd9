package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.location.MapLocationState
import com.renvotro.midnightmessenger.location.MapLocationStatus

/** True once the location is neither still being found nor off. */
internal fun isSettledLocation(state: MapLocationState): Boolean =
    state.status != MapLocationStatus.FINDING && state.status != MapLocationStatus.OFF
