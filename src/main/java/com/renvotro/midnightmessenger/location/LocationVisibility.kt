/*
 * These are the levels of location detail; the share policy rejects LIVE_POINT and treats NONE as
 * hidden.
 */
package com.renvotro.midnightmessenger.location

enum class LocationVisibility {
    NONE,
    STATE,
    REGION,
    APPROXIMATE_DISTANCE,
    LIVE_POINT
}
