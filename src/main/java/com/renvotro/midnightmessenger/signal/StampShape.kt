package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Postage-stamp shape with perforated edges: round holes punched into the
 * rectangle via a path difference, spaced evenly along each side.
 */
class StampShape(private val tooth: Dp = 5.dp) : Shape {

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val t = with(density) { tooth.toPx() }
        val w = size.width
        val h = size.height
        val body = Path().apply { addRect(Rect(0f, 0f, w, h)) }
        val holes = Path()
        // Holes centred on the rect edges cut half a scallop inward, all the way round.
        along(t, w) { x ->
            holes.addOval(Rect(x - t, -t, x + t, t))
            holes.addOval(Rect(x - t, h - t, x + t, h + t))
        }
        along(t, h) { y ->
            holes.addOval(Rect(-t, y - t, t, y + t))
            holes.addOval(Rect(w - t, y - t, w + t, y + t))
        }
        return Outline.Generic(Path.combine(PathOperation.Difference, body, holes))
    }

    private fun along(t: Float, span: Float, place: (Float) -> Unit) {
        // There are at least two intervals, each about three tooth widths. For example, t = 10 px
        // and span = 100 give n = 3, pitch 33.3, and holes at 0, 33.3, 66.7 and 100.
        val n = maxOf(2, (span / (t * 3f)).toInt())
        val pitch = span / n
        // The range is inclusive, so both ends get a hole and the corners are punched by both
        // passes.
        for (i in 0..n) place(i * pitch)
    }
}
