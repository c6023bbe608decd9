/*
 * Stand-in for MapLibre Android 13.6.0 (see MapView.kt): the map behind a view, with its
 * camera, style, listeners, Web Mercator projection and feature queries.
 */
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.log.Logger
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor(private val view: MapView, internal var camera: CameraPosition) {
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val moveListeners = mutableListOf<OnCameraMoveStartedListener>()

    val projection = Projection(this, view)

    /** The current style; null until one is set. */
    var style: Style? = null
        private set

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveListeners += listener
    }

    /** Loads a style (on the next frame); only http(s), asset and file URLs can load. */
    fun setStyle(uri: String, callback: Style.OnStyleLoaded) {
        val next = Style(uri) { view.invalidate() }
        style = next
        view.post {
            if (style !== next || view.destroyed) return@post
            // Only the URL's scheme is checked here; no style document is fetched or parsed. Any
            // http(s), asset or file URL therefore loads, even one that MapLibre would report
            // through its fail listeners because the style is missing or malformed.
            if (!uri.startsWith("https://") && !uri.startsWith("http://") && !uri.startsWith("asset://") && !uri.startsWith("file://")) {
                view.styleFailed("Invalid style URL: $uri")
                return@post
            }
            next.isFullyLoaded = true
            Logger.info(TAG, "style loaded")
            callback.onStyleLoaded(next)
            view.styleLoaded()
        }
    }

    fun moveCamera(update: CameraUpdate) {
        moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        camera = update.apply(camera)
        view.invalidate()
    }

    /** The features of the named layers drawn inside [box] (screen pixels). */
    fun queryRenderedFeatures(box: RectF, vararg layerIds: String): List<Feature> {
        val current = style?.takeIf { it.isFullyLoaded } ?: return emptyList()
        // With no layer ids, nothing matches here, whereas MapLibre then queries every layer. A
        // feature that is not a point counts when any vertex of its first ring lies in the box, or
        // when the box centre lies inside that ring. Holes are therefore ignored, and an edge that
        // crosses the box with no vertex inside it is missed.
        return current.layers.filter { it.id in layerIds }.flatMap { layer ->
            val source = current.source(layer.sourceId) as? GeoJsonSource ?: return@flatMap emptyList()
            source.features.filter { feature ->
                val rings = feature.rings.map { ring -> ring.map { projection.toScreenLocation(it) } }
                when (feature.type) {
                    "Point" -> rings.first().first().let { box.contains(it.x, it.y) }
                    else -> rings.first().any { box.contains(it.x, it.y) } || inside(box.centerX(), box.centerY(), rings.first())
                }
            }
        }.distinct()
    }

    internal fun click(point: LatLng): Boolean = clickListeners.any { it.onMapClick(point) }

    internal fun moveStarted(reason: Int) {
        moveListeners.forEach { it.onCameraMoveStarted(reason) }
    }

    internal fun clearListeners() {
        clickListeners.clear()
        moveListeners.clear()
    }

    /** Even-odd test of a screen point against a polygon ring. */
    private fun inside(x: Float, y: Float, ring: List<PointF>): Boolean {
        var hit = false
        var j = ring.lastIndex
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[j]
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) hit = !hit
            j = i
        }
        return hit
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    private companion object {
        const val TAG = "MapLibreStandIn"
    }
}

/** Web Mercator: at zoom z the world is 512 * 2^z dp wide, centred on the camera's target. */
class Projection internal constructor(private val map: MapLibreMap, private val view: MapView) {
    fun toScreenLocation(point: LatLng): PointF {
        val scale = worldSize()
        val centre = map.camera.target ?: LatLng(0.0, 0.0)
        val x = (mercatorX(point.longitude) - mercatorX(centre.longitude)) * scale + view.width / 2.0
        val y = (mercatorY(point.latitude) - mercatorY(centre.latitude)) * scale + view.height / 2.0
        return PointF(x.toFloat(), y.toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val scale = worldSize()
        val centre = map.camera.target ?: LatLng(0.0, 0.0)
        val x = mercatorX(centre.longitude) + (point.x - view.width / 2.0) / scale
        val y = mercatorY(centre.latitude) + (point.y - view.height / 2.0) / scale
        val latitude = Math.toDegrees(atan(kotlin.math.sinh(PI * (1 - 2 * y))))
        return LatLng(latitude, x * 360.0 - 180.0)
    }

    private fun worldSize(): Double = 512.0 * 2.0.pow(map.camera.zoom) * view.resources.displayMetrics.density

    private fun mercatorX(longitude: Double): Double = (longitude + 180.0) / 360.0

    private fun mercatorY(latitude: Double): Double {
        val lat = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
        return (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2
    }
}
