/*
 * Pairs a location status with an optional fix and starts as OFF with no fix.
 */
package com.renvotro.midnightmessenger.location

data class MapLocationState(
    val status: MapLocationStatus = MapLocationStatus.OFF,
    val fix: LocalMapFix? = null,
)
