/*
 * Stand-in for MapLibre Android 13.6.0 (see maps/MapView.kt): a point on the globe.
 */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
