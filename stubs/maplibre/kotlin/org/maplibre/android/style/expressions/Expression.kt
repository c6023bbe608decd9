/*
 * Stand-in for MapLibre Android 13.6.0 (see maps/MapView.kt): style expressions (only "get").
 */
package org.maplibre.android.style.expressions

/** An expression; the stand-in evaluates ["get", name], a feature's property. */
class Expression private constructor(val operator: String, val argument: String) {
    fun evaluate(properties: Map<String, Any?>): Any? = if (operator == "get") properties[argument] else null

    companion object {
        @JvmStatic
        fun get(name: String): Expression = Expression("get", name)
    }
}
