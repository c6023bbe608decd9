/*
 * These are the share lengths in minutes, which the share policy multiplies by 60 to get the end
 * time.
 */
package com.renvotro.midnightmessenger.location

enum class MapShareDuration(val label: String, val minutes: Long) {
    FIFTEEN_MINUTES("15 minutes", 15),
    ONE_HOUR("1 hour", 60),
    EIGHT_HOURS("8 hours", 8 * 60),
}
