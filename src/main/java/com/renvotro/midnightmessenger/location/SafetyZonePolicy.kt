/*
 * Validates a safety zone and returns the first rule it breaks as a SafetyZoneValidation, or
 * VALID.
 */
package com.renvotro.midnightmessenger.location

object SafetyZonePolicy {
    const val MINIMUM_RADIUS_FEET = 100
    const val MAXIMUM_RADIUS_FEET = 10_000

    /**
     * Checks run in order, so radius 50 with a blank label reports RADIUS_TOO_SMALL; radii of
     * exactly 100 or 10,000 pass.
     */
    fun validate(zone: SafetyZone): SafetyZoneValidation = when {
        zone.encryptedCenter.isEmpty() -> SafetyZoneValidation.MISSING_CENTER
        zone.radiusFeet < MINIMUM_RADIUS_FEET -> SafetyZoneValidation.RADIUS_TOO_SMALL
        zone.radiusFeet > MAXIMUM_RADIUS_FEET -> SafetyZoneValidation.RADIUS_TOO_LARGE
        zone.labelStoredOnDeviceOnly.isBlank() || zone.labelStoredOnDeviceOnly.length > 40 -> SafetyZoneValidation.INVALID_LABEL
        else -> SafetyZoneValidation.VALID
    }
}
