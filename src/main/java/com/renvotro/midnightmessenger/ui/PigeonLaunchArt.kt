package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import android.content.Context
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser

// Path parsing allocates, so memoize it.
private val parsed = HashMap<String, Path>()

/** The launch art palette, rebuilt only when the theme colors change. */
@Composable
fun rememberLaunchArtColors(): LaunchArtColors {
    val colors = CherAmi.colors
    return remember(colors) { LaunchArtColors.from(colors) }
}

/**
 * Entries are never removed, so the cache grows with each distinct path string.
 */
private fun path(d: String) = parsed.getOrPut(d) { PathParser().parsePathString(d).toPath() }

/** Expands a 2D affine transform [a, b, c, d, e, f] into a Compose 4x4 matrix. */
private fun matrix(m: FloatArray): Matrix {
    val out = Matrix()
    // [a, b, c, d, e, f] maps x' = a·x + c·y + e, y' = b·x + d·y + f; [1, 0, 0, 1, 10, 5] shifts
    // by (10, 5).
    out.values[Matrix.ScaleX] = m[0]; out.values[Matrix.SkewY] = m[1]
    out.values[Matrix.SkewX] = m[2]; out.values[Matrix.ScaleY] = m[3]
    out.values[Matrix.TranslateX] = m[4]; out.values[Matrix.TranslateY] = m[5]
    return out
}

/**
 * Draws the pigeon launch artwork at time [t], posing each layer group by its own transform and
 * fading it by its own alpha.
 */
fun DrawScope.drawPigeonLaunch(t: Float, colors: LaunchArtColors) {
    val layout = PigeonLaunch.layout(size.width, size.height)
    val pose = PigeonLaunch.pose(t)
    val transforms = HashMap<PigeonArt.Group, FloatArray>()
    // Reading bottom up, the art's FEET point moves to the origin, is scaled by k, then moves to
    // (feetX, feetY). With FEET (100, 200), k = 2 and feet (300, 500), art point (110, 200) lands
    // at (320, 500).
    withTransform({
        // Anchor: the pigeon's feet land at the layout's feet point, scaled by the layout factor.
        translate(layout.feetX, layout.feetY)
        scale(layout.k, layout.k, Offset.Zero)
        translate(-PigeonLaunch.FEET.x, -PigeonLaunch.FEET.y)
    }) {
        val layers = PigeonArt.LAYERS
        var i = 0
        // Layers are drawn in runs of consecutive entries sharing a group, so each group's layers
        // must sit together in LAYERS; a group that reappears later gets its own run and its own
        // offscreen layer.
        while (i < layers.size) {
            val group = layers[i].group
            var j = i
            while (j < layers.size && layers[j].group == group) {
                j++
            }
            val groupAlpha = PigeonLaunch.groupAlpha(group, pose)
            if (groupAlpha > 0f) {
                val groupMatrix = transforms.getOrPut(group) { PigeonLaunch.groupTransform(group, pose) }
                withTransform({ transform(matrix(groupMatrix)) }) {
                    // Transparency is per group, not per layer, via a layer: overlapping layers of a
                    // translucent group composite without a seam.
                    val canvas = drawContext.canvas
                    // Near-opaque groups skip the offscreen layer and draw directly.
                    val faded = groupAlpha < 0.999f
                    if (faded) {
                        // When faded, anything outside these fixed bounds in group coordinates is
                        // clipped.
                        canvas.saveLayer(
                            Rect(-400f, -400f, 600f, 650f),
                            Paint().apply { alpha = groupAlpha },
                        )
                    }
                    for (k in i until j) drawLayer(layers[k], colors)
                    if (faded) canvas.restore()
                }
            }
            i = j
        }
    }
}

private fun DrawScope.drawLayer(
    layer: PigeonArt.Layer,
    colors: LaunchArtColors,
) {
    val d = path(layer.d)
    // A layer may have a gradient, a fill and a stroke; they paint in that order, with the stroke
    // on top.
    layer.grad?.let { grad ->
        val stops = grad.stops.map { it.pos to colors.get(it.role).copy(alpha = it.alpha) }.toTypedArray()
        val brush = if (grad.radial) {
            Brush.radialGradient(
                *stops,
                center = Offset(grad.p[0], grad.p[1]),
                radius = grad.p[2],
            )
        } else {
            Brush.linearGradient(
                *stops,
                start = Offset(grad.p[0], grad.p[1]),
                end = Offset(grad.p[2], grad.p[3]),
            )
        }
        drawPath(d, brush)
    }
    layer.fill?.let { drawPath(d, colors.get(it.role).copy(alpha = it.alpha)) }
    layer.stroke?.let {
        drawPath(d, colors.get(it.role).copy(alpha = it.alpha),
            style = Stroke(it.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** The launch art's preparation, run while the launch overlay waits for its first scene. */
internal object PigeonLaunchArt {
    /**
     * Parses every path of the pigeon art once, off the main thread, so the first frames draw
     * without parsing. The cache is process-wide, so a second call finds everything parsed.
     */
    suspend fun warmUp(context: Context) = withContext(Dispatchers.Default) {
        synchronized(parsed) { PigeonArt.LAYERS.forEach { path(it.d) } }
    }
}
