/*
 * These are the states of finding the device location, including permission, device-off,
 * unavailable and stale cases.
 */
package com.renvotro.midnightmessenger.location

enum class MapLocationStatus {
    OFF,
    FINDING,
    AVAILABLE,
    PERMISSION_NEEDED,
    DEVICE_LOCATION_OFF,
    UNAVAILABLE,
    STALE,
}
