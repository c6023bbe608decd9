/*
 * A named circular area whose radiusMeters defaults to radiusKm times 1000, so 5 km gives 5000.0.
 */
package com.renvotro.midnightmessenger.location

class MapCommunity(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusKm: Int,
    val radiusMeters: Double = radiusKm * 1_000.0,
)
