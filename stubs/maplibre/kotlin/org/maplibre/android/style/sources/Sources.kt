/*
 * Stand-in for MapLibre Android 13.6.0 (see maps/MapView.kt): style sources (GeoJSON only).
 */
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature

abstract class Source(val id: String) {
    /** Told when the source's data changes, so the map can redraw. */
    internal var onChange: () -> Unit = {}
}

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    /** The parsed features, replaced whole by each [setGeoJson]. */
    @Volatile internal var features: List<Feature> = Feature.parseAll(geoJson)
        private set

    fun setGeoJson(json: String) {
        features = Feature.parseAll(json)
        onChange()
    }
}
