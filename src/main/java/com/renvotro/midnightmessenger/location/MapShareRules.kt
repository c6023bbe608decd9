/*
 * Holds one profile's map sharing rules, which by default hide location and target selected people
 * for fifteen minutes with a 1000-foot radius.
 */
package com.renvotro.midnightmessenger.location

data class MapShareRules(
    val visibility: LocationVisibility = LocationVisibility.NONE,
    val audience: MapAudience = MapAudience.SELECTED_PEOPLE,
    val duration: MapShareDuration = MapShareDuration.FIFTEEN_MINUTES,
    val safetyRadiusFeet: Int = 1000
)
