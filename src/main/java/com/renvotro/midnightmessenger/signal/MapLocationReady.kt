package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.location.MapLocationState
import com.renvotro.midnightmessenger.location.MapLocationStatus

/** True once the location state is neither still FINDING nor OFF. */
fun isLocationReady(state: MapLocationState): Boolean =
    state.status != MapLocationStatus.FINDING && state.status != MapLocationStatus.OFF
