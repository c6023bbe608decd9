/*
 * Writes foreground location updates into a Compose state until the coroutine is cancelled.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.location.MapLocationState
import com.renvotro.midnightmessenger.location.foregroundMapLocations

import kotlinx.coroutines.awaitCancellation

@Suppress("TooGenericExceptionCaught")
internal suspend fun trackForegroundLocation(
    context: Context,
    location: MutableState<MapLocationState>,
) {
    try {
        foregroundMapLocations(context).collect(LocationCollector(location))
        // If the flow completes, the function stays suspended, so it ends only through
        // cancellation or an error.
        awaitCancellation()
    } catch (error: Throwable) {
        // On cancellation or any failure, the state is reset to a default MapLocationState and the
        // throwable is rethrown.
        location.value = MapLocationState()
        throw error
    }
}
