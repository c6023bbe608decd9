/*
 * Wraps a MapLibre map view that shows the device's position with its accuracy area and a "You"
 * pill above community areas and points, and reports load status and taps through the constructor
 * callbacks. The constructor builds the view and waits for the map object; once it arrives, tap
 * and camera listeners are attached and the first style is loaded. Each style load rebuilds every
 * source and layer and then draws the stored fix and community list. Callers may push data at any
 * time, because those calls store it first and draw only once a style is fully loaded. Lifecycle
 * callbacks drive the view's start, resume, pause and stop, and after dispose the destroyed flag
 * turns most entry points into no-ops.
 */
package com.renvotro.midnightmessenger.location

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.ceil
import org.maplibre.android.MapLibre
import org.maplibre.android.RenderingEngine
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.log.Logger
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.fillOutlineColor
import org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.iconAnchor
import org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.iconImage
import org.maplibre.android.style.layers.PropertyFactory.iconOffset
import org.maplibre.android.style.layers.PropertyFactory.textAnchor
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textField
import org.maplibre.android.style.layers.PropertyFactory.textFont
import org.maplibre.android.style.layers.PropertyFactory.textHaloColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloWidth
import org.maplibre.android.style.layers.PropertyFactory.textOffset
import org.maplibre.android.style.layers.PropertyFactory.textOptional
import org.maplibre.android.style.layers.PropertyFactory.textSize
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * onLoad receives LOADING at the start of every style load and READY or FAILED from the view's
 * loading listeners. labelFontScale is clamped separately for each label: 1 to 2 for community
 * names and 1 to 2.5 for the "You" pill.
 */
class NativeMapSession(
    context: Context,
    var onLoad: (MapLoadStatus) -> Unit,
    var onYouSelected: () -> Unit,
    var onCommunitySelected: (String) -> Unit = {},
    private val labelFontScale: Float,
    initialAppearance: MapAppearance,
) : DefaultLifecycleObserver, ComponentCallbacks {
    // Created in init; the host must place it in its layout and register this object as a
    // lifecycle observer so the view's own lifecycle calls are made.
    val view: MapView
    private val application = context.applicationContext
    private val pixelDensity = context.resources.displayMetrics.density
    private var appearance = initialAppearance
    private var map: MapLibreMap? = null
    // Each loadStyle increments this and its style callback compares the value it captured, so
    // only the newest setStyle adds layers; two quick appearance changes give revisions 1 and 2,
    // and the callback for 1 returns without doing anything.
    private var styleRevision = 0
    private var communities: List<MapCommunity> = emptyList()
    // Kept null while the session isn't resumed, and cleared by pause and dispose.
    private var currentFix: LocalMapFix? = null
    // Any change to the caller's counter, not only an increase, arms centerNextFix.
    private var lastCenterRequest = 0
    // Cleared by a user gesture, focus, focusMeters, zoom, pause, or once renderFix has centred on
    // a fix, so each request centres the camera at most once.
    private var centerNextFix = false
    private var started = false
    private var resumed = false
    private var destroyed = false

    init {
        Logger.setVerbosity(99)
        // The MapLibre instance is requested before the MapView is built, which needs it.
        MapLibre.getInstance(
            context,
            null,
            WellKnownTileServer.MapLibre,
            RenderingEngine.Type.OPENGL,
        )
        // The camera starts on a wide world view at zoom 1.5 until a fix or a focus call moves it.
        view = MapView(
            context,
            MapLibreMapOptions.createFromAttributes(context)
                .textureMode(true)
                .actionJournalEnabled(false)
                .setPrefetchesTiles(false)
                .logoEnabled(false)
                .attributionEnabled(true)
                .compassEnabled(true)
                .tiltGesturesEnabled(false)
                .foregroundLoadColor(initialAppearance.loadingColor)
                .camera(
                    CameraPosition.Builder()
                        .target(LatLng(20.0, 0.0))
                        .zoom(1.5)
                        .build(),
                ),
        )
        // Null means no saved view state is restored.
        view.onCreate(null)
        view.contentDescription =
            "Interactive map. Your marker is labelled You. Open Who’s on the map for accessible location details."
        // Registered so onLowMemory reaches the view; dispose unregisters it.
        application.registerComponentCallbacks(this)
        view.addOnDidFailLoadingMapListener {
            if (!destroyed) onLoad(MapLoadStatus.FAILED)
        }
        view.addOnDidFinishLoadingMapListener {
            if (!destroyed) onLoad(MapLoadStatus.READY)
        }
        // If dispose runs before the map arrives, map stays null and no listener or style is
        // attached.
        view.getMapAsync { maplibre ->
            if (destroyed) return@getMapAsync
            map = maplibre
            maplibre.addOnMapClickListener { point ->
                if (destroyed) return@addOnMapClickListener false
                val screen = maplibre.projection.toScreenLocation(point)
                // A 24 dp half-width tap box: at density 3 that is 72 px on each side, a 144 px
                // square centred on the tap.
                val padding = 24f * pixelDensity
                val box = RectF(
                    screen.x - padding,
                    screen.y - padding,
                    screen.x + padding,
                    screen.y + padding,
                )
                // The own marker wins over a community when both fall inside the box, and it is
                // only tested while a fix is held.
                val selectedSelf = currentFix != null &&
                    maplibre.queryRenderedFeatures(
                        box,
                        LayerId.POSITION,
                        LayerId.YOU_LABEL,
                    ).isNotEmpty()
                val selectedCommunityId = if (selectedSelf) {
                    null
                } else {
                    // Takes the first hit feature that carries a string "id" property; community
                    // features without one are passed over.
                    maplibre.queryRenderedFeatures(
                        box,
                        LayerId.COMMUNITY_POINT,
                        LayerId.COMMUNITY_LABEL,
                    ).firstNotNullOfOrNull { it.getStringProperty("id") }
                }
                when {
                    selectedSelf -> {
                        onYouSelected()
                        true
                    }
                    selectedCommunityId != null -> {
                        onCommunitySelected(selectedCommunityId)
                        true
                    }
                    else -> false
                }
            }
            maplibre.addOnCameraMoveStartedListener { reason ->
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    centerNextFix = false
                }
            }
            // The first style load has to happen here, since loadStyle returns early while map is
            // still null.
            loadStyle()
        }
    }

    // Before the map arrives this only stores the value, and the first loadStyle then uses it.
    fun setAppearance(value: MapAppearance) {
        if (destroyed || appearance == value) return
        appearance = value
        loadStyle()
    }

    private fun loadStyle() {
        val maplibre = map ?: return
        val revision = ++styleRevision
        // LOADING is reported even when a later appearance change makes this load's callback
        // return early.
        onLoad(MapLoadStatus.LOADING)
        // setStyle replaces the previous style, so every source, layer and image has to be added
        // again on each load.
        maplibre.setStyle(appearance.styleUrl) { style ->
            if (destroyed || revision != styleRevision) return@setStyle
            // Sources start as empty feature collections and are filled by renderFix and
            // renderCommunities at the end of this callback.
            style.addSource(
                GeoJsonSource(
                    SourceId.COMMUNITY_AREA,
                    "{\"type\":\"FeatureCollection\",\"features\":[]}",
                ),
            )
            style.addSource(
                GeoJsonSource(
                    SourceId.COMMUNITY_POINT,
                    "{\"type\":\"FeatureCollection\",\"features\":[]}",
                ),
            )
            val accent = if (appearance == MapAppearance.LIGHT) "#00796B" else "#5EE0C8"
            // Layers added later draw on top, so the community layers added here sit beneath the
            // accuracy area, the position dot and the pill.
            style.addLayer(
                FillLayer(LayerId.COMMUNITY_AREA, SourceId.COMMUNITY_AREA).withProperties(
                    fillColor(accent),
                    fillOpacity(0.10f),
                    fillOutlineColor(accent),
                ),
            )
            style.addLayer(
                CircleLayer(LayerId.COMMUNITY_POINT, SourceId.COMMUNITY_POINT).withProperties(
                    circleRadius(8f),
                    circleColor(accent),
                    circleStrokeWidth(2f),
                    circleStrokeColor("#FFFFFF"),
                ),
            )
            style.addLayer(
                SymbolLayer(LayerId.COMMUNITY_LABEL, SourceId.COMMUNITY_POINT).withProperties(
                    textField(Expression.get("name")),
                    textFont(arrayOf("Noto Sans Regular")),
                    textSize(13f * labelFontScale.coerceIn(1f, 2f)),
                    textColor(if (appearance == MapAppearance.LIGHT) "#0E1A2B" else "#FFFFFF"),
                    textHaloColor(if (appearance == MapAppearance.LIGHT) "#FFFFFF" else "#0E1A2B"),
                    textHaloWidth(1.5f),
                    textAnchor("top"),
                    textOffset(arrayOf(0f, 1.0f)),
                    textOptional(true),
                ),
            )
            style.addSource(
                GeoJsonSource(
                    SourceId.ACCURACY,
                    "{\"type\":\"FeatureCollection\",\"features\":[]}",
                ),
            )
            style.addSource(
                GeoJsonSource(
                    SourceId.POSITION,
                    "{\"type\":\"FeatureCollection\",\"features\":[]}",
                ),
            )
            val accuracyColor = if (appearance == MapAppearance.LIGHT) "#2462C7" else "#91BBFF"
            style.addLayer(
                FillLayer(LayerId.ACCURACY, SourceId.ACCURACY).withProperties(
                    fillColor(accuracyColor),
                    fillOpacity(if (appearance == MapAppearance.LIGHT) 0.12f else 0.18f),
                    fillOutlineColor(accuracyColor),
                ),
            )
            style.addLayer(
                CircleLayer(LayerId.POSITION, SourceId.POSITION).withProperties(
                    circleRadius(7f),
                    circleColor("#1746A2"),
                    circleStrokeWidth(3f),
                    circleStrokeColor("#FFFFFF"),
                ),
            )
            val label = makeYouLabel()
            // The finally block recycles the label bitmap even if addImage throws.
            try {
                style.addImage(ImageId.YOU_PILL, label)
            } finally {
                label.recycle()
            }
            // Shares the position source with the dot, so the pill appears exactly when a fix is
            // drawn; overlap and placement are ignored so collisions never hide it.
            style.addLayer(
                SymbolLayer(LayerId.YOU_LABEL, SourceId.POSITION).withProperties(
                    iconImage(ImageId.YOU_PILL),
                    iconAnchor("bottom"),
                    iconOffset(arrayOf(0f, -15f)),
                    iconAllowOverlap(true),
                    iconIgnorePlacement(true),
                ),
            )
            // Draws any fix or community list that arrived while this style was loading, because
            // those calls return early until the style is fully loaded.
            renderFix()
            renderCommunities()
        }
    }

    // The radius picks a fixed zoom step: 3 km gives 11.5, 20 km gives 8.5 and 100 km gives 6.5.
    // Pending auto-centring is cancelled so the next fix does not pull the camera away.
    fun focus(lat: Double, lon: Double, radiusKm: Int) {
        val maplibre = map ?: return
        centerNextFix = false
        val zoom = when {
            radiusKm <= 5 -> 11.5
            radiusKm <= 15 -> 10.0
            radiusKm <= 50 -> 8.5
            else -> 6.5
        }
        maplibre.moveCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), zoom),
        )
    }

    // Same scheme as focus with metre thresholds: 100 m gives 16.0, 1,000 m gives 13.0 and 20,000
    // m gives 9.0.
    fun focusMeters(lat: Double, lon: Double, meters: Double) {
        val maplibre = map ?: return
        centerNextFix = false
        val zoom = when {
            meters <= 150.0 -> 16.0
            meters <= 1_500.0 -> 13.0
            meters <= 7_000.0 -> 11.0
            else -> 9.0
        }
        maplibre.moveCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), zoom),
        )
    }

    // The list is stored even before a style is ready, so the next style load draws it.
    fun setCommunities(value: List<MapCommunity>) {
        if (destroyed) return
        communities = value
        renderCommunities()
    }

    private fun renderCommunities() {
        val style = map?.style?.takeIf { it.isFullyLoaded } ?: return
        style.getSourceAs<GeoJsonSource>(SourceId.COMMUNITY_AREA)
            ?.setGeoJson(LocalMapGeometry.communityAreas(communities))
        style.getSourceAs<GeoJsonSource>(SourceId.COMMUNITY_POINT)
            ?.setGeoJson(LocalMapGeometry.communityPoints(communities))
    }

    // Sizes the bitmap from the text: the width is the measured "You" plus 12 dp of padding on
    // each side, and the height is the font spacing plus 10 dp. At density 2 that adds 48 px to
    // the width and 20 px to the height.
    private fun makeYouLabel(): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 14f * pixelDensity * labelFontScale.coerceIn(1f, 2.5f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val padding = 12f * pixelDensity
        val width = ceil(paint.measureText("You") + padding * 2f).toInt()
        val height = ceil(paint.fontSpacing + 10f * pixelDensity).toInt()
        return Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888,
        ).apply {
            density = application.resources.displayMetrics.densityDpi
            val canvas = Canvas(this)
            // Inset by 1 dp so that the 1 dp stroke, which is centred on the rectangle's edge,
            // stays inside the bitmap.
            val rounded = RectF(
                pixelDensity,
                pixelDensity,
                width - pixelDensity,
                height - pixelDensity,
            )
            // A single Paint draws the fill, then the outline, then the text, so its style is set
            // back to FILL before the text is drawn.
            paint.color = android.graphics.Color.rgb(14, 26, 43)
            canvas.drawRoundRect(rounded, 12f * pixelDensity, 12f * pixelDensity, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = pixelDensity
            paint.color = android.graphics.Color.rgb(165, 193, 255)
            canvas.drawRoundRect(rounded, 12f * pixelDensity, 12f * pixelDensity, paint)
            paint.style = Paint.Style.FILL
            paint.color = android.graphics.Color.WHITE
            // Centres the glyphs vertically: ascent is negative and descent positive, so with
            // ascent -30, descent 8 and height 60 the baseline is 30 + 11 = 41.
            val baseline = height / 2f - (paint.ascent() + paint.descent()) / 2f
            canvas.drawText("You", padding, baseline, paint)
        }
    }

    // A fix is dropped unless the session is resumed. Redrawing happens only when the shown fix
    // changes or centring is armed, and a new centerRequest that arrives with no fix keeps
    // centering armed until a fix comes.
    fun update(fix: LocalMapFix?, centerRequest: Int) {
        if (destroyed) return
        // No position is shown while the map isn't resumed.
        val effectiveFix = fix.takeIf { resumed }
        val changed = currentFix != effectiveFix
        currentFix = effectiveFix
        if (centerRequest != lastCenterRequest) {
            lastCenterRequest = centerRequest
            centerNextFix = true
        }
        if (changed || centerNextFix) renderFix()
    }

    // Returns without drawing until the style and both position sources exist; the next style load
    // calls it again.
    private fun renderFix() {
        val maplibre = map ?: return
        val style = maplibre.style?.takeIf { it.isFullyLoaded } ?: return
        val position = style.getSourceAs<GeoJsonSource>(SourceId.POSITION) ?: return
        val accuracy = style.getSourceAs<GeoJsonSource>(SourceId.ACCURACY) ?: return
        val fix = currentFix
        position.setGeoJson(
            if (fix == null) {
                "{\"type\":\"FeatureCollection\",\"features\":[]}"
            } else {
                LocalMapGeometry.point(fix)
            },
        )
        // LocalMapGeometry.accuracy may give null, and then the accuracy area is emptied instead
        // of left stale.
        accuracy.setGeoJson(
            (if (fix == null) null else LocalMapGeometry.accuracy(fix))
                ?: "{\"type\":\"FeatureCollection\",\"features\":[]}",
        )
        // The centre and zoom come from LocalMapLocationPolicy, and the flag is cleared only after
        // the move, so one request centres once.
        if (fix != null && centerNextFix) {
            val center = LocalMapLocationPolicy.initialCentre(fix)
            maplibre.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(center.first, center.second),
                    LocalMapLocationPolicy.initialZoom(fix),
                ),
            )
            centerNextFix = false
        }
    }

    // Counts as user navigation, so it also cancels pending auto-centring.
    fun zoom(inward: Boolean) {
        if (destroyed) return
        val maplibre = map ?: return
        centerNextFix = false
        maplibre.moveCamera(
            if (inward) CameraUpdateFactory.zoomIn() else CameraUpdateFactory.zoomOut(),
        )
    }

    // The started and resumed flags keep the view's lifecycle calls from repeating when the host
    // calls these twice.
    override fun onStart(owner: LifecycleOwner) {
        if (!destroyed && !started) {
            view.onStart()
            started = true
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (!destroyed && !resumed) {
            view.onResume()
            resumed = true
        }
    }

    override fun onPause(owner: LifecycleOwner) = pause()

    override fun onStop(owner: LifecycleOwner) = stop()

    override fun onDestroy(owner: LifecycleOwner) = dispose()

    // Removes the position from the map before pausing the view, so no location stays visible
    // while the session is in the background.
    private fun pause() {
        if (destroyed) return
        currentFix = null
        centerNextFix = false
        renderFix()
        if (resumed) {
            view.onPause()
            resumed = false
        }
    }

    // Calls pause first, so stopping straight from a resumed state still clears the fix and pauses
    // the view.
    private fun stop() {
        pause()
        if (destroyed) return
        if (started) {
            view.onStop()
            started = false
        }
    }

    // Can be called directly or through onDestroy; a second call returns at once. stop runs before
    // destroyed is set, because pause and stop do nothing once it is true.
    fun dispose() {
        if (destroyed) return
        stop()
        destroyed = true
        application.unregisterComponentCallbacks(this)
        view.onDestroy()
        map = null
        currentFix = null
    }

    // Configuration changes are ignored; the callbacks are registered only to forward onLowMemory.
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
    override fun onLowMemory() {
        if (!destroyed) view.onLowMemory()
    }

    // The community point source feeds both the dot and the name label, and the position source
    // feeds both the dot and the "You" pill.
    private object SourceId {
        const val ACCURACY = "midnight-device-accuracy"
        const val POSITION = "midnight-device-position"
        const val COMMUNITY_AREA = "midnight-community-areas"
        const val COMMUNITY_POINT = "midnight-community-points"
    }

    // The tap handler queries by these ids, so renaming a layer here changes what counts as a hit.
    private object LayerId {
        const val ACCURACY = "midnight-accuracy-fill"
        const val POSITION = "midnight-position-dot"
        const val YOU_LABEL = "midnight-you-label"
        const val COMMUNITY_AREA = "midnight-community-area"
        const val COMMUNITY_POINT = "midnight-community-dot"
        const val COMMUNITY_LABEL = "midnight-community-label"
    }

    private object ImageId {
        const val YOU_PILL = "midnight-you-pill"
    }
}
