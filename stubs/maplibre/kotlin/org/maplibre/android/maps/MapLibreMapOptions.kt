/*
 * Stand-in for MapLibre Android 13.6.0 (see MapView.kt): the options a map view starts with.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import org.maplibre.android.camera.CameraPosition

/**
 * Of these options, the MapView here reads only the camera and the foreground load colour.
 * MapLibre also applies the logo, attribution, compass, texture-mode and tilt settings.
 */
class MapLibreMapOptions private constructor() {
    internal var camera: CameraPosition? = null
    internal var loadColor: Int = Color.LTGRAY
    internal var textureMode = false
    internal var actionJournal = true
    internal var prefetchesTiles = true
    internal var logo = true
    internal var attribution = true
    internal var compass = true
    internal var tiltGestures = true

    fun camera(value: CameraPosition): MapLibreMapOptions = apply { camera = value }
    fun foregroundLoadColor(value: Int): MapLibreMapOptions = apply { loadColor = value }
    fun textureMode(on: Boolean): MapLibreMapOptions = apply { textureMode = on }
    fun actionJournalEnabled(on: Boolean): MapLibreMapOptions = apply { actionJournal = on }
    fun setPrefetchesTiles(on: Boolean): MapLibreMapOptions = apply { prefetchesTiles = on }
    fun logoEnabled(on: Boolean): MapLibreMapOptions = apply { logo = on }
    fun attributionEnabled(on: Boolean): MapLibreMapOptions = apply { attribution = on }
    fun compassEnabled(on: Boolean): MapLibreMapOptions = apply { compass = on }
    fun tiltGesturesEnabled(on: Boolean): MapLibreMapOptions = apply { tiltGestures = on }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context): MapLibreMapOptions = MapLibreMapOptions()
    }
}
