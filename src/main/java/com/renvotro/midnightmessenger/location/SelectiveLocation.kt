/*
 * Default safety zone radius, within SafetyZonePolicy's 100 to 10,000 feet range.
 */
package com.renvotro.midnightmessenger.location

const val DEFAULT_SAFETY_ZONE_RADIUS_FEET = 1_000
