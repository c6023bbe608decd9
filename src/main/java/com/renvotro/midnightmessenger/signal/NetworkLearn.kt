/*
 * Builds a Compose learn-more section and an offline mesh card, both illustrated by one Canvas art
 * view. NetworkLearnSection stacks a heading and three LearnRow entries. Each row pairs a
 * NetworkLearnArtView drawing with a title and body, and a tap reports a fixed page key through
 * onOpen. OfflineMeshNetworkCard reuses the art view with the MESH drawing, then adds the mesh
 * row, the emergency clear button and a limits note. Every drawing sets its coordinates as
 * fractions of the tile side, so it scales to the square sizes the callers pass: 56dp in rows and
 * 64dp on the card.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.mesh.MeshEmergencyClearButton
import com.renvotro.midnightmessenger.mesh.OfflineMeshRow
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.LoftColors
import com.renvotro.midnightmessenger.ui.SealColors

// ─── learn-more rows and the offline mesh card ────────────────────────────

/**
 * Hand-drawn illustration for a learn-more row, drawn on a square tile
 * sized to the smaller side of the canvas.
 */
@Composable
internal fun NetworkLearnArtView(kind: LearnArt, modifier: Modifier = Modifier) {
    // Theme colors are read here in composition, because the draw lambda runs outside it and
    // cannot call MaterialTheme itself.
    val surface = MaterialTheme.colorScheme.surfaceVariant
    val outline = MaterialTheme.colorScheme.onSurfaceVariant
    val card = MaterialTheme.colorScheme.surface
    val wax = CherAmi.colors.wax
    // The remember keys are the art kind and the four theme colors, so the lambda is rebuilt only
    // when one of these changes. LoftColors and SealColors are read inside the lambda each time it
    // draws.
    val draw = remember<DrawScope.() -> Unit>(kind, surface, card, outline, wax) {
        {
            // All geometry scales from the shorter canvas side. On a non-square canvas the tile
            // keeps to the top-left corner and the extra width or height stays empty.
            val s = size.minDimension
            // Turns fractions into pixels. With s = 100px, xy(0.16f, 0.70f) gives Offset(16, 70);
            // dot takes its radius as a fraction of s too.
            fun xy(fx: Float, fy: Float) = Offset(s * fx, s * fy)
            fun dot(fx: Float, fy: Float, r: Float, c: Color) =
                drawCircle(c, s * r, xy(fx, fy))
            // rounded tile behind every drawing
            drawRoundRect(surface, topLeft = Offset.Zero, size = Size(s, s), cornerRadius = CornerRadius(s * 0.24f))
            when (kind) {
                LearnArt.HIDES -> {
                    // a dashed route through the hops …
                    val path = Path().apply {
                        // The curve's start, middle and end points are the same three points that
                        // get dots below, so the dots sit on the route.
                        moveTo(s * 0.16f, s * 0.70f)
                        quadraticTo(s * 0.30f, s * 0.42f, s * 0.50f, s * 0.50f)
                        quadraticTo(s * 0.70f, s * 0.58f, s * 0.84f, s * 0.30f)
                    }
                    // The dash pattern is on 0.05s and off 0.04s, which is 5px dashes with 4px
                    // gaps at s = 100px.
                    drawPath(path, LoftColors.ours.copy(alpha = 0.7f),
                        style = Stroke(width = s * 0.03f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(s * 0.05f, s * 0.04f))))
                    // … with its start, middle hop and exit as dots
                    dot(0.16f, 0.70f, 0.07f, LoftColors.online)
                    dot(0.50f, 0.50f, 0.07f, LoftColors.online)
                    dot(0.84f, 0.30f, 0.08f, LoftColors.ours)
                    // an envelope above the path …
                    val l0 = xy(0.36f, 0.16f); val cw = s * 0.28f; val ch = s * 0.19f
                    drawRoundRect(card, topLeft = l0, size = Size(cw, ch), cornerRadius = CornerRadius(s * 0.03f))
                    val lines = Path().apply {
                        // The flap's ends meet the envelope's left and right edges at 0.36 and
                        // 0.64, and its point at (0.50, 0.28) is where the wax dot goes.
                        moveTo(s * 0.36f, s * 0.17f); lineTo(s * 0.50f, s * 0.28f); lineTo(s * 0.64f, s * 0.17f)
                    }
                    drawPath(lines, outline, style = Stroke(width = s * 0.02f))
                    // … closed with a wax dot
                    dot(0.50f, 0.28f, 0.035f, wax)
                }
                LearnArt.MIDNIGHT -> {
                    // three linked tiles below a wax seal
                    for (i in 0 until 3) {
                        // The tiles start at x 0.14, 0.40 and 0.66 and are each 0.20 wide, which
                        // leaves a 0.06 gap between neighbours.
                        val x = 0.14f + 0.26f * i
                        drawRoundRect(LoftColors.ours.copy(alpha = 0.85f),
                            topLeft = xy(x, 0.55f), size = Size(s * 0.20f, s * 0.20f),
                            cornerRadius = CornerRadius(s * 0.04f))
                        // Each link is 0.06 wide, so it fills the gap exactly. Its y range of 0.63
                        // to 0.67 centers it on the tiles' middle at 0.65. Only the first two
                        // tiles get a link, because the last one has no right-hand neighbour.
                        if (i < 2) drawRect(LoftColors.ours.copy(alpha = 0.5f),
                            topLeft = xy(x + 0.20f, 0.63f), size = Size(s * 0.06f, s * 0.04f))
                    }
                    // the seal: a filled disc with a ring
                    dot(0.50f, 0.30f, 0.13f, SealColors.rim)
                    // A ring of radius 0.10 inside a disc of radius 0.13 leaves a visible rim band
                    // around it.
                    drawCircle(SealColors.rimLight, radius = s * 0.10f, center = xy(0.50f, 0.30f),
                        style = Stroke(width = s * 0.02f))
                }
                // Each phone is 0.16 wide and centered on its fx value. Index 1 is the middle
                // phone at 0.50, so it alone gets the ours color.
                LearnArt.MESH -> {
                    // three phones, the middle one ours …
                    listOf(0.18f, 0.50f, 0.82f).forEachIndexed { i, fx ->
                        drawRoundRect(if (i == 1) LoftColors.ours else outline.copy(alpha = 0.7f),
                            topLeft = xy(fx - 0.08f, 0.40f), size = Size(s * 0.16f, s * 0.28f),
                            cornerRadius = CornerRadius(s * 0.03f))
                    }
                    // … radio arcs between them …
                    listOf(0.34f, 0.66f).forEach { fx ->
                        listOf(0.06f, 0.11f).forEach { r ->
                            drawArc(SealColors.rim, startAngle = -60f, sweepAngle = 120f, useCenter = false,
                                topLeft = xy(fx - r, 0.50f - r), size = Size(2 * r * s, 2 * r * s),
                                style = Stroke(width = s * 0.025f, cap = StrokeCap.Round))
                        }
                    }
                    // … and a wax dot above
                    dot(0.50f, 0.25f, 0.05f, wax)
                }
                // The cover spans x 0.26 to 0.74 and y 0.16 to 0.82.
                LearnArt.PASSPORT -> {
                    // a passport closed around a key fingerprint …
                    drawRoundRect(LoftColors.ours, topLeft = xy(0.26f, 0.16f), size = Size(s * 0.48f, s * 0.66f),
                        cornerRadius = CornerRadius(s * 0.05f))
                    // the ring is the fingerprint emblem, fine-stroked in
                    drawCircle(SealColors.rimLight, radius = s * 0.10f, center = xy(0.50f, 0.40f),
                        style = Stroke(width = s * 0.025f))
                    // … and a verified stamp with a check mark
                    dot(0.70f, 0.72f, 0.12f, SealColors.verified)
                    // The stamp disc is centered at (0.70, 0.72) with radius 0.12, so it overhangs
                    // the cover's lower-right corner. The check mark's three points stay inside
                    // the disc.
                    val mark = Path().apply {
                        moveTo(s * 0.64f, s * 0.72f); lineTo(s * 0.69f, s * 0.77f); lineTo(s * 0.77f, s * 0.67f)
                    }
                    drawPath(mark, SealColors.mark, style = Stroke(width = s * 0.03f, cap = StrokeCap.Round,
                        join = StrokeJoin.Round))
                }
            }
        }
    }
    // The remembered lambda is handed over as is, so Canvas gets the same function instance until
    // a key changes.
    Canvas(modifier, onDraw = draw)
}

// ─── the section + rows ───────────────────────────────────────────────────

/** A heading and three tappable learn-more rows; each row opens its
 *  explainer page through [onOpen]. */
@Composable
fun NetworkLearnSection(onOpen: (page: String) -> Unit, modifier: Modifier = Modifier) {
    // The rows appear in a fixed order. The page keys passed to onOpen are plain strings, and the
    // caller must recognise "privacy", "midnight" and "passport".
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The heading semantics let screen readers jump to this title as a section start.
        Text(stringResource(R.string.you_learn_how_title), style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() })
        LearnRow(
            art = LearnArt.HIDES,
            title = stringResource(R.string.loft_hop_explainer_title),
            body = stringResource(R.string.net_learn_hides_body),
            onClick = { onOpen("privacy") }, // the hop technique links straight to its explainer
        )
        LearnRow(
            art = LearnArt.MIDNIGHT,
            title = stringResource(R.string.mid_title),
            body = stringResource(R.string.net_learn_midnight_body),
            onClick = { onOpen("midnight") },
        )
        LearnRow(
            art = LearnArt.PASSPORT,
            title = stringResource(R.string.pass_how_title),
            body = stringResource(R.string.net_learn_passport_body),
            onClick = { onOpen("passport") },
        )
    }
}

/**
 * A full-width tappable row: art on the left, title and body in the middle, a chevron on the
 * right. The whole surface is clickable, so taps on the art, text or chevron all call onClick.
 */
@Composable
private fun LearnRow(art: LearnArt, title: String, body: String, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            NetworkLearnArtView(art, Modifier.size(56.dp))
            Spacer(Modifier.width(12.dp))
            // The text column has weight 1, so it takes all the width the art, spacer and chevron
            // leave. A long body then wraps instead of pushing the chevron off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, fontSize = AppType.bodyMedium, fontWeight = FontWeight.SemiBold)
                Text(body, fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The chevron is only a visual cue; the click is handled by the Surface around it.
            Text("›", fontSize = AppType.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// ─── the mesh surface card ────────────────────────────────────────────────

/** The offline mesh card: its art, title and description, the mesh row,
 *  the emergency clear button and a note on the mesh's limits. */
@Composable
fun OfflineMeshNetworkCard(
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike LearnRow, the card surface has no click handler. onOpen reaches only OfflineMeshRow
    // below.
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Top alignment keeps the art level with the title when the body wraps onto several
            // lines.
            Row(verticalAlignment = Alignment.Top) {
                NetworkLearnArtView(LearnArt.MESH, Modifier.size(64.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.net_mesh_title),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.semantics { heading() })
                    Text(
                        stringResource(R.string.net_mesh_body),
                        fontSize = AppType.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The mesh row sits between the header and the clear button, and the limits note
            // follows them last.
            OfflineMeshRow(onOpen)
            // the emergency clear button is always shown on this card
            MeshEmergencyClearButton()
            Text(
                stringResource(R.string.net_mesh_limits),
                fontSize = AppType.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
