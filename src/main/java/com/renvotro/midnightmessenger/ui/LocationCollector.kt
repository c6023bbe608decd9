/*
 * Copies every location state that a flow emits into a Compose MutableState, so the screen always
 * reads the latest value.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.location.MapLocationState

import kotlinx.coroutines.flow.FlowCollector

internal class LocationCollector(
    private val location: MutableState<MapLocationState>,
) : FlowCollector<MapLocationState> {
    override suspend fun emit(value: MapLocationState) {
        location.value = value
    }
}
