/*
 * Lays out a text string with a medium-weight style and draws it centered on a point inside a
 * DrawScope, using the shared TextMeasurer.
 */
package com.renvotro.midnightmessenger.mesh

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Draws labels for the diagram nodes. */
internal class MeshExplainerLabel(private val measurer: TextMeasurer) {
    /** Label centered on [center], in the given color and size. */
    fun DrawScope.label(text: String, center: Offset, color: Color, sizeSp: Float) {
        val layout = measurer.measure(
            text,
            TextStyle(color = color, fontSize = sizeSp.sp, fontWeight = FontWeight.Medium),
        )
        // Half the measured size is subtracted: a 100×40 px layout centered at (200, 120) is drawn
        // from (150, 100).
        drawText(
            layout,
            topLeft = Offset(center.x - layout.size.width / 2f, center.y - layout.size.height / 2f),
        )
    }
}
