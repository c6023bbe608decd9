/*
 * Stand-in for MapLibre Android 13.6.0 (org.maplibre.android), the map renderer behind
 * location/NativeMapSession. The real library draws vector tiles through a native renderer
 * (libmaplibre.so) built for Android only, so it can't run on this host. This stand-in keeps
 * the library's API as the app uses it and does the map's own work in plain Android views: the
 * camera (centre and zoom, Web Mercator), styles holding the app's GeoJSON sources, layers and
 * images, feature queries, taps and pans. It draws the app's layers (areas, dots, labels, the
 * "You" marker) over a plain background; the base map the style URL names is not fetched or
 * drawn. The build leaves MapLibre's own classes out, so these are the ones the app sees.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.log.Logger
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature

class MapView(context: Context, options: MapLibreMapOptions) : FrameLayout(context) {
    private val map = MapLibreMap(this, options.camera ?: CameraPosition(LatLng(0.0, 0.0), 0.0))
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val finishListeners = mutableListOf<OnDidFinishLoadingMapListener>()
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val pendingReady = mutableListOf<OnMapReadyCallback>()
    private var created = false
    private var started = false
    private var resumed = false
    internal var destroyed = false
        private set

    private var downAt: PointF? = null
    private var lastAt: PointF? = null
    private var panning = false

    init {
        setWillNotDraw(false)
        setBackgroundColor(options.loadColor)
    }

    /** The map is handed out only once the view is created, as MapLibre does. */
    fun onCreate(savedInstanceState: Bundle?) {
        created = true
        val waiting = pendingReady.toList()
        pendingReady.clear()
        waiting.forEach { getMapAsync(it) }
    }

    fun onStart() {
        started = true
        invalidate()
    }

    fun onResume() {
        resumed = true
    }

    fun onPause() {
        resumed = false
        downAt = null
        panning = false
    }

    fun onStop() {
        started = false
        invalidate()
    }

    fun onDestroy() {
        destroyed = true
        started = false
        resumed = false
        map.clearListeners()
        pendingReady.clear()
        failListeners.clear()
        finishListeners.clear()
    }

    fun onLowMemory() {
        Logger.info(TAG, "low memory: nothing cached beyond the style")
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (!created) {
            pendingReady += callback
            return
        }
        post { if (!destroyed) callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failListeners += listener
    }

    fun addOnDidFinishLoadingMapListener(listener: OnDidFinishLoadingMapListener) {
        finishListeners += listener
    }

    internal fun styleLoaded() {
        invalidate()
        finishListeners.toList().forEach { it.onDidFinishLoadingMap() }
    }

    internal fun styleFailed(message: String) {
        failListeners.toList().forEach { it.onDidFailLoadingMap(message) }
    }

    /** A tap reaches the map's click listeners; a drag pans the camera. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!resumed || destroyed) return false
        val at = PointF(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downAt = at
                lastAt = at
                panning = false
            }
            MotionEvent.ACTION_MOVE -> {
                val down = downAt ?: return false
                if (!panning && (abs(at.x - down.x) > touchSlop || abs(at.y - down.y) > touchSlop)) {
                    panning = true
                    map.moveStarted(MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE)
                }
                val last = lastAt ?: at
                if (panning) {
                    // The point under the finger stays under it: the centre moves by the drag, reversed.
                    val centre = map.projection.fromScreenLocation(PointF(width / 2f - (at.x - last.x), height / 2f - (at.y - last.y)))
                    map.camera = CameraPosition(centre, map.camera.zoom)
                    invalidate()
                }
                lastAt = at
            }
            MotionEvent.ACTION_UP -> {
                if (!panning && downAt != null) {
                    map.click(map.projection.fromScreenLocation(at))
                    performClick()
                }
                downAt = null
                panning = false
            }
            MotionEvent.ACTION_CANCEL -> {
                downAt = null
                panning = false
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /** Draws the style's layers in order: areas, dots, then labels and images. */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!started) return
        val style = map.style?.takeIf { it.isFullyLoaded } ?: return
        for (layer in style.layers) {
            val source = style.source(layer.sourceId) as? GeoJsonSource ?: continue
            for (feature in source.features) draw(canvas, style, layer, feature)
        }
    }

    private fun draw(canvas: Canvas, style: Style, layer: Layer, feature: Feature) {
        val rings = feature.rings.map { ring -> ring.map { map.projection.toScreenLocation(it) } }
        when (layer) {
            is FillLayer -> {
                if (feature.type != "Polygon") return
                val path = Path()
                for (ring in rings) {
                    ring.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
                    path.close()
                }
                paint.style = Paint.Style.FILL
                paint.color = color(layer.string("fill-color"), Color.BLACK)
                paint.alpha = (layer.float("fill-opacity", 1f) * 255).toInt().coerceIn(0, 255)
                canvas.drawPath(path, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = density
                paint.color = color(layer.string("fill-outline-color"), paint.color)
                canvas.drawPath(path, paint)
            }
            is CircleLayer -> {
                if (feature.type != "Point") return
                val p = rings.first().first()
                val radius = layer.float("circle-radius", 5f) * density
                paint.style = Paint.Style.FILL
                paint.color = color(layer.string("circle-color"), Color.BLACK)
                canvas.drawCircle(p.x, p.y, radius, paint)
                val stroke = layer.float("circle-stroke-width", 0f) * density
                if (stroke > 0f) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = stroke
                    paint.color = color(layer.string("circle-stroke-color"), Color.BLACK)
                    canvas.drawCircle(p.x, p.y, radius, paint)
                }
            }
            is SymbolLayer -> {
                if (feature.type != "Point") return
                val p = rings.first().first()
                layer.string("icon-image")?.let { style.images[it] }?.let { image ->
                    // Anchored at its bottom centre, lifted by the icon offset (in dp).
                    val lift = ((layer.properties["icon-offset"] as? Array<*>)?.getOrNull(1) as? Float ?: 0f) * density
                    canvas.drawBitmap(image, p.x - image.width / 2f, p.y - image.height + lift, null)
                }
                val text = (layer.properties["text-field"] as? Expression)?.evaluate(feature.properties) as? String
                if (!text.isNullOrEmpty()) {
                    paint.style = Paint.Style.FILL
                    paint.textSize = layer.float("text-size", 12f) * density
                    paint.textAlign = Paint.Align.CENTER
                    paint.color = color(layer.string("text-color"), Color.BLACK)
                    // Set below the point, a line down (the text offset in ems).
                    val down = ((layer.properties["text-offset"] as? Array<*>)?.getOrNull(1) as? Float ?: 0f) * paint.textSize
                    canvas.drawText(text, p.x, p.y + down + paint.textSize, paint)
                }
            }
        }
    }

    private fun color(value: String?, fallback: Int): Int =
        value?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: fallback

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun interface OnDidFinishLoadingMapListener {
        fun onDidFinishLoadingMap()
    }

    private companion object {
        const val TAG = "MapLibreStandIn"
    }
}
