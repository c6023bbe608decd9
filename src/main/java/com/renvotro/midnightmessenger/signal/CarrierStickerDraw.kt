package com.renvotro.midnightmessenger.signal

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import com.renvotro.midnightmessenger.signalpilot.CarrierStickers
import java.util.concurrent.ConcurrentHashMap

/**
 * Renders a carrier sticker onto a canvas, animation frame by frame.
 *
 * One cached path per layer, and every layer is drawn under its own affine
 * transform on the Canvas, evaluated per frame by CarrierStickers, inside a
 * 100-unit design square scaled to the requested size.
 */
object CarrierStickerDraw {

    // parsing a d string allocates, so cache the parsed paths
    private val paths = ConcurrentHashMap<String, Path>()
    /**
     * Keyed by the raw d string, so layers with identical path data share one parsed Path.
     */
    private fun path(d: String): Path = paths.getOrPut(d) {
        PathParser().parsePathString(d).toPath().asAndroidPath()
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val matrix = Matrix()
    private val m = FloatArray(9)

    fun isCarrier(id: String) = CarrierStickers.sticker(id) != null

    /**
     * Draw sticker [id] at time [timeMs] into a [size] px square centered on
     * the origin. [still] is forwarded to the layer evaluator.
     */
    @Synchronized
    fun draw(canvas: Canvas, id: String, size: Float, timeMs: Long, still: Boolean) {
        val sticker = CarrierStickers.sticker(id) ?: return
        val phase = CarrierStickers.phase(timeMs)
        val vals = sticker.layers.map { CarrierStickers.evaluate(sticker, it, phase, still) }
        canvas.save()
        // into a 100x100 design space
        canvas.translate(-size / 2, -size / 2)
        val k = size / 100f
        canvas.scale(k, k)

        // outlines under the fills: a faint dark wide pass, then a white narrower one
        for (outlinePass in listOf(true, false)) {
            // The dark pass is 8 units wide and the white pass 5, so a dark rim stays visible
            // around the white one.
            stroke.strokeWidth = if (outlinePass) 8f else 5f
            sticker.layers.forEachIndexed { i, layer ->
                if (!layer.outline) return@forEachIndexed
                val v = vals[i]
                // v holds a, b, c, d, tx, ty and then alpha at index 6. The dark pass uses 16% of
                // the layer alpha.
                val alpha = if (outlinePass) 0.16f * v[6] else v[6]
                // Fully transparent layers are skipped before any matrix or canvas work.
                if (alpha <= 0) return@forEachIndexed
                stroke.color = argb(if (outlinePass) 0xFF1C1B1FL else 0xFFFFFFFFL, alpha)
                layerMatrix(v)
                canvas.save()
                canvas.concat(matrix)
                canvas.drawPath(path(layer.d), stroke)
                canvas.restore()
            }
        }
        sticker.layers.forEachIndexed { i, layer ->
            val v = vals[i]
            if (v[6] <= 0) return@forEachIndexed
            fill.color = argb(layer.color, v[6])
            layerMatrix(v)
            canvas.save()
            canvas.concat(matrix)
            canvas.drawPath(path(layer.d), fill)
            canvas.restore()
        }
        canvas.restore()
    }

    // affine in row-major: x' = a*px + c*py + tx, y' = b*px + d*py + ty
    private fun layerMatrix(v: DoubleArray) {
        // Writes v into Android's row-major 3x3 as [a c tx; b d ty; 0 0 1].
        m[0] = v[0].toFloat(); m[1] = v[2].toFloat(); m[2] = v[4].toFloat()
        m[3] = v[1].toFloat(); m[4] = v[3].toFloat(); m[5] = v[5].toFloat()
        m[6] = 0f; m[7] = 0f; m[8] = 1f
        matrix.setValues(m)
    }

    private fun argb(rgb: Long, alpha: Double): Int {
        // The alpha fraction becomes 0..255; 0.5 gives 128 and 0.16 gives 41. Values outside 0..1
        // are clamped.
        val a = Math.round(alpha.times(255)).toInt().coerceIn(0, 255)
        // Any alpha bits already in rgb are dropped in favour of the computed alpha.
        return (a shl 24) or (rgb and 0xFFFFFF).toInt()
    }
}
