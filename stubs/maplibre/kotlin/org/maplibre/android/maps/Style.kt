/*
 * Stand-in for MapLibre Android 13.6.0 (see MapView.kt): a map style, holding the sources,
 * layers and images the app adds. The base map the style URL names is not fetched or drawn.
 */
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String, private val onChange: () -> Unit) {
    private val sources = LinkedHashMap<String, Source>()
    internal val layers = mutableListOf<Layer>()
    internal val images = mutableMapOf<String, Bitmap>()

    /** True once the style has loaded and sources and layers may be added. */
    var isFullyLoaded: Boolean = false
        internal set

    fun addSource(source: Source) {
        require(source.id !in sources) { "Source ${source.id} already exists" }
        source.onChange = onChange
        sources[source.id] = source
        onChange()
    }

    fun addLayer(layer: Layer) {
        require(layers.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layers += layer
        onChange()
    }

    /** Keeps a copy: the caller may recycle its bitmap once this returns. */
    fun addImage(name: String, image: Bitmap) {
        images[name] = image.copy(image.config ?: Bitmap.Config.ARGB_8888, false)
        onChange()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    internal fun source(id: String): Source? = sources[id]

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
