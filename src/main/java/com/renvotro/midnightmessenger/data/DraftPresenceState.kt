/*
 * Holds the known presence for each draft id and whether a scan is running.
 */
package com.renvotro.midnightmessenger.data

data class DraftPresenceState(
    val entries: Map<String, DraftPresence> = emptyMap(),
    val scanning: Boolean = false,
)
