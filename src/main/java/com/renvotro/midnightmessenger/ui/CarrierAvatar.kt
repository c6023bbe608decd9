/*
 * Paints a circular avatar out of layered vector shapes in a 100-unit design space. The layer
 * groups come from the chosen design and are painted in a fixed order: background, then body, then
 * head, so later groups cover earlier ones. The body and head are mirrored together, and the head
 * is also rotated. An optional badge and an outline ring go on top. drawLayers chooses between a
 * fill, a rounded stroke or a brush for each layer.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

private fun DrawScope.drawLayers(layers: List<CarrierAvatarLayers.Layer>) {
    for (layer in layers) {
        val p = CarrierAvatarLayers.path(layer.path)
        // Any layer that is neither Fill nor Line is painted with the brush that
        // CarrierAvatarLayers supplies for it.
        when (layer) {
            is CarrierAvatarLayers.Layer.Fill ->
                drawPath(p, Color(layer.color).copy(alpha = layer.alpha))
            is CarrierAvatarLayers.Layer.Line ->
                drawPath(
                    p,
                    Color(layer.color).copy(alpha = layer.alpha),
                    style = Stroke(
                        width = layer.width,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            else ->
                drawPath(p, CarrierAvatarLayers.brush(layer))
        }
    }
}

/**
 * Draws the avatar into its own bounds.  The 100×100 composition is
 * scaled to the smaller side and clipped to a circle.
 */
internal fun DrawScope.drawCarrierAvatar(
    spec: CarrierAvatarSpec.Spec,
    community: Boolean,
    light: Boolean,
) {
    val diameter = size.minDimension
    // Converts design units to pixels, so a 240-pixel smaller side gives a factor of 2.4.
    val s = diameter / 100f

    // The clip uses pixel units because it is applied before scaling. With Offset.Zero, the circle
    // sits at the top-left in non-square bounds.
    withTransform({ clipPath(Path().apply { addOval(Rect(Offset.Zero, Size(diameter, diameter))) }) }) {
        withTransform({ scale(s, s, Offset.Zero) }) {
            val design = CarrierAvatarLayers.designs[spec.design]
            drawLayers(design.background)
            withTransform({
                // Reflects about x = 50 in design units, so x = 30 lands on 70.
                if (spec.mirror) scale(-1f, 1f, Offset(50f, 0f))
            }) {
                drawLayers(design.body)
                // The head is rotated inside the mirror transform, so on a mirrored avatar the
                // tilt turns the other way on screen.
                withTransform({ rotate(design.tilt, Offset(50f, 66f)) }) {
                    drawLayers(design.head)
                }
            }
            // Drawn outside the mirror and tilt transforms, so the badge keeps its place and
            // direction.
            if (community) drawLayers(CarrierAvatarLayers.badge)
            if (light) {
                // A radius of 49.3 plus half of the 1.4 stroke puts the ring's outer edge at 50,
                // the clip's edge.
                drawCircle(
                    color = Color(0xFF7F7A71).copy(alpha = 0.45f),
                    radius = 49.3f,
                    center = Offset(50f, 50f),
                    style = Stroke(width = 1.4f),
                )
            }
        }
    }
}
