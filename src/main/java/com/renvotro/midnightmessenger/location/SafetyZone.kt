/*
 * Holds a safety zone's encrypted centre, its radius in feet, and a label.
 */
package com.renvotro.midnightmessenger.location

data class SafetyZone(
    val encryptedCenter: ByteArray,
    val radiusFeet: Int = 1_000,
    val labelStoredOnDeviceOnly: String,
)
