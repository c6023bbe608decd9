/*
 * Outcomes of SafetyZonePolicy.validate; only VALID means every check passed.
 */
package com.renvotro.midnightmessenger.location

enum class SafetyZoneValidation {
    VALID,
    MISSING_CENTER,
    RADIUS_TOO_SMALL,
    RADIUS_TOO_LARGE,
    INVALID_LABEL
}
