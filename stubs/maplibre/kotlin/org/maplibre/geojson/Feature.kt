/*
 * Stand-in for MapLibre's GeoJSON model (org.maplibre.geojson, with MapLibre Android 13.6.0;
 * see android/maps/MapView.kt): a feature read from a GeoJSON source, Points and Polygons only.
 */
package org.maplibre.geojson

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

class Feature internal constructor(
    /** "Point" or "Polygon". */
    val type: String,
    /** A Point's one position, or a Polygon's rings. */
    val rings: List<List<LatLng>>,
    val properties: Map<String, Any?>,
) {
    fun getStringProperty(key: String): String? = properties[key] as? String

    companion object {
        /** The features of a FeatureCollection, a Feature or a bare geometry; nothing from bad JSON. */
        internal fun parseAll(json: String): List<Feature> = runCatching {
            val root = JSONObject(json)
            when (root.optString("type")) {
                "FeatureCollection" -> {
                    val list = root.optJSONArray("features") ?: JSONArray()
                    (0 until list.length()).mapNotNull { i -> list.optJSONObject(i)?.let(::feature) }
                }
                "Feature" -> listOfNotNull(feature(root))
                else -> listOfNotNull(geometry(root, emptyMap()))
            }
        }.getOrDefault(emptyList())

        private fun feature(obj: JSONObject): Feature? {
            val props = obj.optJSONObject("properties")
            val properties = props?.keys()?.asSequence()?.associateWith { props.opt(it) }.orEmpty()
            return geometry(obj.optJSONObject("geometry") ?: return null, properties)
        }

        private fun geometry(obj: JSONObject, properties: Map<String, Any?>): Feature? {
            val coordinates = obj.optJSONArray("coordinates") ?: return null
            return when (obj.optString("type")) {
                "Point" -> Feature("Point", listOf(listOf(position(coordinates))), properties)
                "Polygon" -> Feature(
                    "Polygon",
                    (0 until coordinates.length()).map { r ->
                        val ring = coordinates.getJSONArray(r)
                        (0 until ring.length()).map { position(ring.getJSONArray(it)) }
                    },
                    properties,
                )
                else -> null
            }
        }

        // GeoJSON writes longitude first.
        private fun position(pair: JSONArray) = LatLng(pair.getDouble(1), pair.getDouble(0))
    }
}
