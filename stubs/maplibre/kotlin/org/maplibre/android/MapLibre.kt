/*
 * Stand-in for MapLibre Android 13.6.0 (see maps/MapView.kt): the library's entry point.
 */
package org.maplibre.android

import android.content.Context

/** The process-wide map library instance; the stand-in keeps which tile server and engine were asked for. */
class MapLibre private constructor(
    val context: Context,
    val apiKey: String?,
    val tileServer: WellKnownTileServer,
    val engine: RenderingEngine.Type,
) {
    companion object {
        @Volatile private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, apiKey: String?, tileServer: WellKnownTileServer, engine: RenderingEngine.Type): MapLibre =
            instance ?: MapLibre(context.applicationContext, apiKey, tileServer, engine).also { instance = it }
    }
}

object RenderingEngine {
    enum class Type { OPENGL, VULKAN }
}

enum class WellKnownTileServer { MapLibre, MapTiler }
