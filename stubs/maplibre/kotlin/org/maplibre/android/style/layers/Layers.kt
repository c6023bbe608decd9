/*
 * Stand-in for MapLibre Android 13.6.0 (see maps/MapView.kt): style layers and their properties.
 */
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** One property of a layer, by its style-spec name. */
class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    internal val properties = mutableMapOf<String, Any?>()

    fun withProperties(vararg values: PropertyValue<*>): Layer {
        for (v in values) properties[v.name] = v.value
        return this
    }

    /**
     * A property set as an Expression rather than a number falls back to the default here, while
     * MapLibre evaluates expressions for each feature.
     */
    internal fun float(name: String, default: Float): Float = (properties[name] as? Number)?.toFloat() ?: default
    internal fun string(name: String): String? = properties[name] as? String
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

object PropertyFactory {
    /**
     * Color properties here take only a string, while MapLibre's PropertyFactory also has
     * overloads that take a color int or an Expression.
     */
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillOutlineColor(value: String) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun textField(value: Expression) = PropertyValue("text-field", value)
    @JvmStatic fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    @JvmStatic fun textSize(value: Float) = PropertyValue("text-size", value)
    @JvmStatic fun textColor(value: String) = PropertyValue("text-color", value)
    @JvmStatic fun textHaloColor(value: String) = PropertyValue("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float) = PropertyValue("text-halo-width", value)
    @JvmStatic fun textAnchor(value: String) = PropertyValue("text-anchor", value)
    @JvmStatic fun textOffset(value: Array<Float>) = PropertyValue("text-offset", value)
    @JvmStatic fun textOptional(value: Boolean) = PropertyValue("text-optional", value)
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    @JvmStatic fun iconOffset(value: Array<Float>) = PropertyValue("icon-offset", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
}
