package com.renvotro.midnightmessenger.i18n

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.clearAndSetSemantics

/** Airmail envelope-edge border of alternating slanted stripes, hidden from accessibility. */
@Composable
private fun AirmailEdge(modifier: Modifier) {
    val stripeA = Color(0xFFB23A32)
    val stripeB = Color(0xFF2D4E7E)
    Canvas(modifier.clearAndSetSemantics {}) {
        drawRect(Color.White.copy(alpha = 0.92f))
        val band = size.height
        val stripe = band * 3.2f
        // Starting one band left of zero lets the first slanted stripe cover the left corner.
        var x = -band
        var i = 0
        while (x < size.width + band) {
            val path =
                Path().apply {
                    moveTo(x, band)
                    lineTo(x + band, 0f)
                    lineTo(x + band + stripe, 0f)
                    lineTo(x + stripe, band)
                    close()
                }
            drawPath(path, if (i % 2 == 0) stripeA else stripeB)
            // Stepping two stripe widths leaves a white gap as wide as each stripe. With a 10px
            // band, stripes are 32px wide and start 64px apart.
            x += 2 * stripe
            i++
        }
    }
}
