/*
 * Turns the encoded strings in CarrierAvatarArt into typed layer lists and caches the Compose
 * paths and brushes drawn from them. A design string splits on PART into a tilt and three layer
 * groups, each group splits on LAYER into comma-separated layer records, and gradient records
 * carry stops split on STOP and ITEM. Layers name their shape by an index into PATHS, which path()
 * parses on first use.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import java.util.IdentityHashMap

/**
 * The [CarrierAvatarArt] data, parsed once for Compose to draw.
 */
object CarrierAvatarLayers {

    /**
     * Every layer's path is an index into CarrierAvatarArt.PATHS, resolved through path().
     */
    sealed class Layer {
        abstract val path: Int
        data class Linear(
            override val path: Int,
            val x1: Float, val y1: Float, val x2: Float, val y2: Float,
            val stops: List<Stop>,
        ) : Layer()
        data class Radial(
            override val path: Int,
            val cx: Float, val cy: Float, val r: Float,
            val stops: List<Stop>,
        ) : Layer()
        data class Fill(override val path: Int, val color: Long, val alpha: Float) : Layer()
        data class Line(override val path: Int, val color: Long, val alpha: Float, val width: Float) : Layer()
    }

    data class Stop(val offset: Float, val color: Long, val alpha: Float)
    data class Design(
        val tilt: Float,
        val background: List<Layer>,
        val body: List<Layer>,
        val head: List<Layer>,
    )

    /**
     * OR-ing in the top byte forces full opacity, so "1A2B3C" becomes 0xFF1A2B3C; transparency
     * travels in the separate alpha fields.
     */
    private fun colour(hex: String): Long = 0xFF000000L or hex.toLong(16)

    /**
     * Each stop holds offset, hex colour and alpha, in that order.
     */
    private fun stops(text: String): List<Stop> = text.split(CarrierAvatarArt.STOP).map {
        val parts = it.split(CarrierAvatarArt.ITEM)
        Stop(parts[0].toFloat(), colour(parts[1]), parts[2].toFloat())
    }

    fun layer(text: String): Layer {
        val parts = text.split(',')
        val path = parts[1].toInt()
        return when (parts[0]) {
            CarrierAvatarArt.LINEAR -> Layer.Linear(
                path, parts[2].toFloat(), parts[3].toFloat(), parts[4].toFloat(), parts[5].toFloat(), stops(parts[6]),
            )
            CarrierAvatarArt.RADIAL -> Layer.Radial(
                path, parts[2].toFloat(), parts[3].toFloat(), parts[4].toFloat(), stops(parts[5]),
            )
            CarrierAvatarArt.FILL -> Layer.Fill(path, colour(parts[2]), parts[3].toFloat())
            CarrierAvatarArt.LINE -> Layer.Line(path, colour(parts[2]), parts[3].toFloat(), parts[4].toFloat())
            else -> error("unknown layer ${parts[0]}")
        }
    }

    /**
     * The empty check matters because splitting "" yields one empty record, which layer() cannot
     * parse.
     */
    fun group(text: String): List<Layer> =
        if (text.isEmpty()) emptyList() else text.split(CarrierAvatarArt.LAYER).map(::layer)

    val designs: List<Design> by lazy { CarrierAvatarArt.DESIGNS.map(::design) }

    fun design(encoded: String): Design {
        val part = encoded.split(CarrierAvatarArt.PART)
        // Exactly four parts are needed: tilt, background, body and head.
        require(part.size == 4) { "a design has 4 groups" }
        return Design(part[0].toFloat(), group(part[1]), group(part[2]), group(part[3]))
    }

    val badge: List<Layer> by lazy { group(CarrierAvatarArt.MARK) }

    /**
     * One slot per PATHS entry, null until path() fills it.
     */
    private val paths = arrayOfNulls<Path>(CarrierAvatarArt.PATHS.size)

    /** Parsed lazily and cached per index. */
    fun path(index: Int): Path =
        paths[index] ?: PathParser().parsePathString(CarrierAvatarArt.PATHS[index]).toPath()
            .also { paths[index] = it }

    /**
     * Gradient brushes, built once per layer and cached.
     */
    // Keyed on the layer's identity, so equal layers still get their own brush.
    private val brushes = IdentityHashMap<Layer, Brush>()

    /**
     * Only Linear and Radial layers produce brushes; Fill and Line throw here.
     */
    fun brush(layer: Layer): Brush = synchronized(brushes) {
        brushes.getOrPut(layer) {
            when (layer) {
                is Layer.Linear -> Brush.linearGradient(
                    *layer.stops.map { it.offset to Color(it.color).copy(alpha = it.alpha) }.toTypedArray(),
                    start = Offset(layer.x1, layer.y1),
                    end = Offset(layer.x2, layer.y2),
                )
                is Layer.Radial -> Brush.radialGradient(
                    *layer.stops.map { it.offset to Color(it.color).copy(alpha = it.alpha) }.toTypedArray(),
                    center = Offset(layer.cx, layer.cy),
                    radius = layer.r,
                )
                else -> error("not a gradient")
            }
        }
    }
}
