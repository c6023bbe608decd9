/*
 * Stand-in for MapLibre Android 13.6.0 (see maps/MapView.kt): camera position and camera moves.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** Where the map looks: the centre and the zoom level (0 shows the whole world in 512 dp). */
class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(value: LatLng?): Builder = apply { target = value }
        fun zoom(value: Double): Builder = apply { zoom = value }
        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}

/** A camera move, applied to the current position. */
fun interface CameraUpdate {
    fun apply(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    const val MIN_ZOOM = 0.0
    const val MAX_ZOOM = 22.0

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { CameraPosition(target, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)) }

    @JvmStatic
    fun zoomIn(): CameraUpdate = CameraUpdate { CameraPosition(it.target, (it.zoom + 1).coerceIn(MIN_ZOOM, MAX_ZOOM)) }

    @JvmStatic
    fun zoomOut(): CameraUpdate = CameraUpdate { CameraPosition(it.target, (it.zoom - 1).coerceIn(MIN_ZOOM, MAX_ZOOM)) }
}
