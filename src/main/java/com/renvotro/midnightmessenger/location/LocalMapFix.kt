/*
 * Carries one location fix with its accuracy, capture time and permission flags, and toString
 * hides the coordinates.
 */
package com.renvotro.midnightmessenger.location

data class LocalMapFix(val latitude: Double, val longitude: Double, val accuracyMeters: Float, val capturedElapsedMillis: Long, val approximatePermission: Boolean, val simulated: Boolean = false) { override fun toString(): String = "LocalMapFix(coordinates redacted)" }
