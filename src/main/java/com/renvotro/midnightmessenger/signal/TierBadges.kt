/*
 * Paints tier medals on a Compose Canvas: a striped ribbon, a bail, a metal disc or pattée cross,
 * and a picture chosen by the medal's motif number. TierBadge and LoftKeeperMedal size a Canvas,
 * attach an accessibility description and hand off to drawMedal; TierBadge goes through
 * drawTierBadge, which looks up the medal and accent colour for the tier. drawMedal fits a square
 * of side d inside the draw area, gives all geometry as fractions of d, and paints halo, ribbon,
 * metal and motif in that order, so later layers cover earlier ones. Below 24dp it returns before
 * the motif, and locked medals switch to muted colours and a dashed outline. Motif 10 changes the
 * drawMedal pipeline itself: palm sprig, cross-shaped disc, diagonal lines and no bezel ring.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.SealColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// ---------------------------------------------------------------------------
// The medal: a unique art work per tier — different ribbon, different motif.
// All geometry is drawn inside the shared medal-disc (in DrawScope fractions of
// one side length).
//
// Below 24dp the motif is dropped — the ribbon alone carries the identity.
//
// LOCKED is a dashed outline + muted motif.
// ---------------------------------------------------------------------------

// medal-disc geometry
private const val DISC_X = 0.50f
/**
 * The disc is centred at 0.64 with radius 0.29, so its top is at 0.35 and its bottom at 0.93 of
 * the side. motif keeps its own copies of this centre (0.5, 0.64), so a change here must be
 * repeated there.
 */
private const val DISC_Y = 0.64f
private const val DISC_R = 0.29f
/**
 * The ribbon spans x 0.31 to 0.69 and y 0.03 to 0.33. The sheen and outline in drawMedal repeat
 * 0.31 and 0.38 as literals instead of using these constants.
 */
private const val RIBBON_TOP = 0.03f
private const val RIBBON_LEFT = 0.31f
private const val RIBBON_WIDTH = 0.38f
private const val RIBBON_HEIGHT = 0.30f

/**
 * The unique tier badge, painted in [TierArt.color] for the tier.
 *
 * @param tier the tier to draw
 * @param locked draws the muted dashed outline + motif
 * @param glow soft halo strength, 0 for none
 */
@Composable
fun TierBadge(
    tier: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
    glow: Float = 0f,
) {
    // The tier name is resolved first because both description strings take the tier number and
    // this name as format arguments.
    val explain = stringResource(TierArt.nameRes(tier))
    val contentDescription = if (locked) {
        stringResource(R.string.ver_tier_locked_cd, tier, explain)
    } else {
        stringResource(R.string.ver_tier_cd, tier, explain)
    }
    // Size is applied after the caller's modifier. The semantics block gives screen readers the
    // locked or unlocked description.
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { this.contentDescription = contentDescription },
    ) {
        drawTierBadge(tier, locked = locked, glow = glow)
    }
}

/**
 * The loft keeper's medal, drawn in the verified colour.
 */
@Composable
fun LoftKeeperMedal(
    size: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Semantics are added only when a description is passed, so with null the canvas carries no
    // description of its own.
    val canvasModifier = modifier
        .size(size)
        .let {
            if (contentDescription != null) it.semantics {
                this.contentDescription = contentDescription
            } else {
                it
            }
        }
    Canvas(modifier = canvasModifier) {
        // Uses the fixed LOFT_KEEPER medal instead of a tier lookup, and is always drawn unlocked
        // and without halo.
        drawMedal(TierArt.LOFT_KEEPER, SealColors.verified, locked = false, glow = 0f)
    }
}

fun DrawScope.drawTierBadge(tier: Int, locked: Boolean, glow: Float = 0f) {
    drawMedal(TierArt.medal(tier), TierArt.color(tier), locked, glow)
}

fun DrawScope.drawMedal(
    medal: TierArt.Medal,
    accent: Color,
    locked: Boolean,
    glow: Float,
) {
    // d is the shorter side and ox/oy centre that square. For example, a 48×32 area gives d=32,
    // ox=8 and oy=0.
    val d = minOf(size.width, size.height)
    val ox = (size.width - d) / 2f
    val oy = (size.height - d) / 2f

    // p turns fractions into pixels inside the centred square, and dim scales a length. With d=32
    // and ox=8, p(0.5, 0.64) is (24, 20.48).
    fun p(x: Float, y: Float) = Offset(ox + d * x, oy + d * y)
    fun dim(v: Float) = d * v

    // Compares pixels with 24dp at the current density. At density 2 the square needs at least
    // 48px to get the outline, palm, bezel and motif.
    val full = d >= 24.dp.toPx()
    val colorDim = accent.copy(alpha = 0.38f)

    // --- soft halo ----------------------------------------------------------
    if (glow > 0f && !locked) {
        // The radial gradient fades from the accent colour, at 0.45×glow alpha, to transparent at
        // half the side, centred on the disc. It is skipped when locked or when glow is 0.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(accent.copy(alpha = 0.45f * glow), Color.Transparent),
                center = p(DISC_X, DISC_Y),
                radius = dim(0.50f),
            ),
            radius = dim(0.50f),
            center = p(DISC_X, DISC_Y),
        )
    }

    // --- ribbon: one stripe per ribbon colour -------------------------------
    val stripeW = RIBBON_WIDTH / medal.ribbon.size
    // Each stripe is RIBBON_WIDTH divided by the number of colours, for example 0.38/3 ≈ 0.127 per
    // stripe. An empty ribbon list draws nothing.
    for (i in medal.ribbon.indices) {
        // Each stripe is 0.004 of the side wider than its slot, so it overlaps the next one and
        // closes the seam. The last stripe sticks out that far past the ribbon edge. Locked
        // ribbons are drawn at 30% alpha.
        drawRect(
            color = medal.ribbon[i],
            topLeft = p(RIBBON_LEFT + i * stripeW, RIBBON_TOP),
            size = Size(dim(stripeW + 0.004f), dim(RIBBON_HEIGHT)),
            alpha = if (locked) 0.30f else 1f,
        )
    }

    // sheen at the ribbon foot + ribbon outline (outline at full detail only)
    if (!locked) {
        // An ink band at 18% alpha over the lowest 0.06 of the ribbon (y 0.27 to 0.33), drawn
        // before the metal so the bail and disc cover part of it.
        drawRect(
            color = TierArt.ink,
            topLeft = p(0.31f, 0.27f),
            size = Size(dim(0.38f), dim(0.06f)),
            alpha = 0.18f,
        )
    }
    if (!locked && full) {
        // The outline is a stroke around the full ribbon rectangle. It is drawn only when unlocked
        // and at full detail.
        drawRect(
            color = TierArt.ink.copy(alpha = 0.35f),
            topLeft = p(0.31f, RIBBON_TOP),
            size = Size(dim(RIBBON_WIDTH), dim(RIBBON_HEIGHT)),
            style = Stroke(width = dim(0.012f)),
        )
    }
    // The palm is drawn after the ribbon and before the metal, so it lies on the ribbon. Its stem
    // runs from 0.29 up to 0.09.
    if (medal.motif == 10 && full && !locked) {
        // palm sprig on the ribbon above the cross
        palm(d, ox, oy)
    }

    // --- bail + disc (the metal) -------------------------------------------
    val metalColor = if (locked) colorDim else medal.metal.deep
    // The bail spans y 0.315 to 0.365, bridging the ribbon's foot at 0.33 and the disc's top at
    // 0.35. Locked medals use the dimmed accent instead of the deep metal colour.
    drawRoundRect(
        color = metalColor,
        topLeft = p(0.38f, 0.315f),
        size = Size(dim(0.24f), dim(0.05f)),
        cornerRadius = CornerRadius(dim(0.02f)),
    )

    // One path serves the fill, the solid outline and the locked dashed outline. The cross arms
    // reach ±0.29 of the side, the same as DISC_R, so both shapes fill the same bounds.
    val disc: Path = if (medal.motif == 10) {
        // pattée cross in place of the round disc
        crossPattee(p(DISC_X, DISC_Y).x, p(DISC_X, DISC_Y).y, d)
    } else {
        // Rect(center, radius) builds the bounding square of the circle, so addOval gives a true
        // circle of radius DISC_R·d.
        Path().apply { addOval(Rect(p(DISC_X, DISC_Y), dim(DISC_R))) }
    }

    // diagonal cross over the pattée cross
    if (medal.motif == 10 && full && !locked) {
        // These lines are drawn before the cross fill. The arms cover them near the centre, and
        // only the diagonal segments between the arms stay visible. At (0.1, −0.1) from the
        // centre, the up arm's edge is at x≈0.064 and the right arm's edge at y≈−0.064, so that
        // point lies outside both arms.
        val c = p(DISC_X, DISC_Y)
        drawLine(
            color = medal.metal.deep,
            start = Offset(c.x - dim(0.20f), c.y - dim(0.20f)),
            end = Offset(c.x + dim(0.20f), c.y + dim(0.20f)),
            strokeWidth = dim(0.025f),
            cap = StrokeCap.Round,
        )
        drawLine(
            color = medal.metal.deep,
            start = Offset(c.x + dim(0.20f), c.y - dim(0.20f)),
            end = Offset(c.x - dim(0.20f), c.y + dim(0.20f)),
            strokeWidth = dim(0.025f),
            cap = StrokeCap.Round,
        )
    }

    val center = p(DISC_X, DISC_Y)
    // Locked medals get a 55% ink fill and a dimmed stroke with 0.07-long dashes and 0.05 gaps.
    // There is no gradient or bezel.
    if (locked) {
        drawPath(disc, TierArt.ink, alpha = 0.55f)
        drawPath(
            path = disc,
            color = colorDim,
            style = Stroke(
                width = dim(0.04f),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dim(0.07f), dim(0.05f))),
            ),
        )
    } else {
        // The gradient runs from light metal at the disc's top to deep metal at its bottom.
        // Because the cross spans the same ±0.29, the gradient also covers it exactly.
        drawPath(
            disc,
            Brush.verticalGradient(
                colors = listOf(medal.metal.light, medal.metal.deep),
                startY = center.y - dim(DISC_R),
                endY = center.y + dim(DISC_R),
            ),
        )
        drawPath(
            disc,
            medal.metal.deep,
            style = Stroke(width = dim(0.035f), join = StrokeJoin.Round),
        )
        // inner bezel ring (full detail)
        if (full && medal.motif != 10) {
            // The bezel ring has radius 0.235, inside the 0.29 disc. It is drawn only on round
            // discs, never on the cross.
            drawCircle(
                color = medal.metal.deep.copy(alpha = 0.5f),
                radius = dim(0.235f),
                center = center,
                style = Stroke(width = dim(0.01f)),
            )
        }
    }

    // Small badges end here and show only halo, ribbon and metal.
    if (!full) return

    // --- motif: the unique picture -----------------------------------------
    val motifColor = if (locked) colorDim else TierArt.ink
    // "Cut" details are drawn over the ink to look carved out. When locked they become transparent
    // and vanish, while the ink shapes take the dimmed accent.
    val cut = if (locked) Color.Transparent else medal.metal.light
    // Each motif case draws its ink shapes first and its cut details afterwards, so the details
    // sit on top.
    motif(medal.motif, d, ox, oy, motifColor, cut, locked)
}

/**
 * The pattée cross: each arm widens toward its tip.
 */
private fun crossPattee(cx: Float, cy: Float, d: Float): Path {
    // Offsets are relative to the given centre (already in pixels) and scaled by d, without ox/oy.
    fun o(px: Float, py: Float) = Offset(cx + d * px, cy + d * py)
    return Path().apply {
        // Starts at an inner corner and traces the top, right, bottom and left arms. Each arm
        // widens from ±0.045 at the centre to ±0.13 at the tip. Each tip edge is a quadratic whose
        // control point (0.25) lies inside the tip corners (0.29), so the tips curve inward.
        moveTo(o(-0.045f, -0.045f).x, o(-0.045f, -0.045f).y)
        lineTo(o(-0.13f, -0.29f).x, o(-0.13f, -0.29f).y)
        quadraticTo(o(0f, -0.25f).x, o(0f, -0.25f).y, o(0.13f, -0.29f).x, o(0.13f, -0.29f).y)
        lineTo(o(0.045f, -0.045f).x, o(0.045f, -0.045f).y)
        lineTo(o(0.29f, -0.13f).x, o(0.29f, -0.13f).y)
        quadraticTo(o(0.25f, 0f).x, o(0.25f, 0f).y, o(0.29f, 0.13f).x, o(0.29f, 0.13f).y)
        lineTo(o(0.045f, 0.045f).x, o(0.045f, 0.045f).y)
        lineTo(o(0.13f, 0.29f).x, o(0.13f, 0.29f).y)
        quadraticTo(o(0f, 0.25f).x, o(0f, 0.25f).y, o(-0.13f, 0.29f).x, o(-0.13f, 0.29f).y)
        lineTo(o(-0.045f, 0.045f).x, o(-0.045f, 0.045f).y)
        lineTo(o(-0.29f, 0.13f).x, o(-0.29f, 0.13f).y)
        quadraticTo(o(-0.25f, 0f).x, o(-0.25f, 0f).y, o(-0.29f, -0.13f).x, o(-0.29f, -0.13f).y)
        close()
    }
}

/** A pointed leaf from (px, py) along the direction (dx, dy). */
private fun leaf(px: Float, py: Float, dx: Float, dy: Float, len: Float, beam: Float): Path {
    // Tip = start + direction × len. Both control points sit at the midpoint, shifted by beam to
    // either side along the perpendicular (−dy, dx). For example, start (0,0), direction (0,−1),
    // len 10 and beam 2 give tip (0,−10) and controls (2,−5) and (−2,−5). The direction must be of
    // unit length for the leaf to be len long.
    val tipX = px + dx * len
    val tipY = py + dy * len
    val mx = (px + tipX) / 2f
    val my = (py + tipY) / 2f
    return Path().apply {
        moveTo(px, py)
        quadraticTo(mx - dy * beam, my + dx * beam, tipX, tipY)
        quadraticTo(mx + dy * beam, my - dx * beam, px, py)
        close()
    }
}

/** A small bird with spread wings around (x, y); [w] is half the wing span. */
private fun bird(x: Float, y: Float, w: Float): Path = Path().apply {
    // Starts at the left wingtip, 0.2w above y. The upper edge runs through a small dip at the
    // body to the right wingtip, and the lower edges return through (x, y+0.3w), for a total span
    // of 2w.
    moveTo(x - w, y - 0.2f * w)
    quadraticTo(x - 0.45f * w, y - 0.75f * w, x - 0.05f * w, y - 0.05f * w)
    quadraticTo(x, y + 0.15f * w, x + 0.05f * w, y - 0.05f * w)
    quadraticTo(x + 0.45f * w, y - 0.75f * w, x + w, y - 0.2f * w)
    quadraticTo(x + 0.4f * w, y - 0.1f * w, x, y + 0.3f * w)
    quadraticTo(x - 0.4f * w, y - 0.1f * w, x - w, y - 0.2f * w)
    close()
}

/**
 * The stem sits at the disc's centre x. Three leaf pairs at heights 0.25, 0.19 and 0.13 and a top
 * leaf at 0.11 are drawn after it and cover it. (±0.8, −0.6) has length 1, so each side leaf is
 * exactly 0.075·d long.
 */
private fun DrawScope.palm(d: Float, ox: Float, oy: Float) {
    val gold = SealColors.goldTop
    val cx = ox + d * DISC_X
    drawLine(gold, Offset(cx, oy + d * 0.29f), Offset(cx, oy + d * 0.09f), d * 0.018f, StrokeCap.Round)
    for (y in listOf(0.25f, 0.19f, 0.13f)) {
        // leaf direction (±0.8, -0.6), about 53° off the stem
        for (side in listOf(-1f, 1f)) {
            drawPath(leaf(cx, oy + d * y, side * 0.8f, -0.6f, d * 0.075f, d * 0.020f), gold)
        }
    }
    // top leaf
    drawPath(leaf(cx, oy + d * 0.11f, 0f, -1f, d * 0.060f, d * 0.018f), gold)
}

/** One of the unique pictures, on a canvas of side length d at (ox, oy). */
private fun DrawScope.motif(
    motif: Int,
    d: Float,
    ox: Float,
    oy: Float,
    ink: Color,
    cut: Color,
    locked: Boolean,
) {
    // These helpers duplicate drawMedal's p and dim. cx and cy repeat DISC_X and DISC_Y, though
    // several cases use 0.63 instead.
    fun p(x: Float, y: Float) = Offset(ox + d * x, oy + d * y)
    fun dim(v: Float) = d * v
    val cx = 0.5f
    val cy = 0.64f

    // Values 1 to 9 each get their own picture. Any other value, including 10, falls through to
    // the medallion in the else branch.
    when (motif) {
        1 -> { // leaf with a midrib and two veins
            val stem = Path().apply {
                moveTo(ox + d * 0.43f, oy + d * 0.76f)
                cubicTo(
                    ox + d * 0.36f, oy + d * 0.62f,
                    ox + d * 0.50f, oy + d * 0.48f,
                    ox + d * 0.61f, oy + d * 0.47f,
                )
                cubicTo(
                    ox + d * 0.64f, oy + d * 0.58f,
                    ox + d * 0.54f, oy + d * 0.72f,
                    ox + d * 0.43f, oy + d * 0.76f,
                )
                close()
            }
            drawPath(stem, ink)
            // The midrib runs past the leaf base to 0.82 as a stalk. When locked it uses ink, so
            // it stays visible while the two veins turn transparent.
            drawLine(if (locked) ink else cut, p(0.39f, 0.82f), p(0.60f, 0.49f), dim(0.022f), StrokeCap.Round)
            drawLine(cut, p(cx, 0.63f), p(0.44f, 0.60f), dim(0.014f), StrokeCap.Round)
            drawLine(cut, p(0.53f, 0.58f), p(0.58f, 0.62f), dim(0.014f), StrokeCap.Round)
        }

        2 -> { // tilted capsule with two bands and a ring
            // The −30° rotation about the disc centre applies to everything in the block, so the
            // coordinates describe an upright capsule. A corner radius of 0.07 equals half the
            // 0.14 width, which makes the ends fully round.
            withTransform({
                rotate(-30f, pivot = Offset(ox + d * cx, oy + d * cy))
            }, {
                drawRoundRect(
                    color = ink,
                    topLeft = p(0.43f, 0.48f),
                    size = Size(dim(0.14f), dim(0.32f)),
                    cornerRadius = CornerRadius(dim(0.07f)),
                )
                drawLine(cut, p(0.43f, 0.56f), p(0.57f, 0.56f), dim(0.016f))
                drawLine(cut, p(0.43f, 0.72f), p(0.57f, 0.72f), dim(0.016f))
                // The ring at y 0.45 with radius 0.028 reaches down to 0.478, just above the
                // capsule top at 0.48.
                drawCircle(ink, dim(0.028f), p(cx, 0.45f), style = Stroke(dim(0.016f)))
            })
        }

        3 -> { // SOL — a sun with a key across it
            val sun = if (locked) ink else SealColors.seal
            // Eight dots spaced 45° apart sit 0.14 from (0.5, 0.63). For example, i=2 gives a=π/2
            // and the point (0.5, 0.77). With radius 0.04 they stick out up to 0.03 beyond the
            // 0.15 sun disc, forming rays.
            for (i in 0 until 8) {
                val a = i * PI.toFloat() / 4f
                drawCircle(sun, dim(0.04f), p(cx + cos(a) * 0.14f, 0.63f + sin(a) * 0.14f))
            }
            drawCircle(sun, dim(0.15f), p(cx, 0.63f))
            // The key ring is centred at 0.44 with radius 0.045, so the shaft starts at its edge
            // (0.485) and runs to 0.60, with a bit dropping to 0.68. When locked the key is
            // transparent and only the sun shows.
            val mark = if (locked) Color.Transparent else SealColors.mark
            drawCircle(mark, dim(0.045f), p(0.44f, 0.63f), style = Stroke(dim(0.022f)))
            drawLine(mark, p(0.485f, 0.63f), p(0.60f, 0.63f), dim(0.025f), StrokeCap.Round)
            drawLine(mark, p(0.57f, 0.63f), p(0.57f, 0.68f), dim(0.022f), StrokeCap.Round)
        }

        4 -> { // house: roof, walls, two windows and a sill
            drawPath(
                Path().apply {
                    // The roof triangle runs from its apex at 0.47 to a base at 0.60, which meets
                    // the top of the walls (0.60 to 0.80). The dot at 0.455 with radius 0.015 just
                    // touches the apex.
                    moveTo(ox + d * 0.34f, oy + d * 0.60f)
                    lineTo(ox + d * 0.50f, oy + d * 0.47f)
                    lineTo(ox + d * 0.66f, oy + d * 0.60f)
                    close()
                },
                ink,
            )
            drawRect(ink, topLeft = p(0.38f, 0.60f), size = Size(dim(0.24f), dim(0.20f)))
            drawCircle(ink, dim(0.015f), p(cx, 0.455f))
            drawCircle(cut, dim(0.030f), p(0.45f, 0.67f))
            drawCircle(cut, dim(0.030f), p(0.55f, 0.67f))
            drawLine(cut, p(0.40f, 0.735f), p(0.60f, 0.735f), dim(0.015f), StrokeCap.Round)
        }

        5 -> { // three arched strokes, each with a dot at its low point
            // Each triple is (centre x, low-point y, half-width w). The first one starts at (0.39,
            // 0.5325), dips to (0.50, 0.56) and ends at (0.61, 0.5325). The path is open and drawn
            // only as a stroke.
            for ((x, y, w) in listOf(
                Triple(0.50f, 0.56f, 0.11f),
                Triple(0.38f, 0.70f, 0.08f),
                Triple(0.62f, 0.72f, 0.08f),
            )) {
                val rise = Path().apply {
                    moveTo(ox + d * (x - w), oy + d * (y - 0.25f * w))
                    quadraticTo(
                        ox + d * (x - w * 0.5f), oy + d * (y - w * 0.7f),
                        ox + d * x, oy + d * y,
                    )
                    quadraticTo(
                        ox + d * (x + w * 0.5f), oy + d * (y - w * 0.7f),
                        ox + d * (x + w), oy + d * (y - 0.25f * w),
                    )
                }
                drawPath(rise, ink, style = Stroke(dim(0.035f), cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawCircle(ink, dim(0.02f), p(x, y))
            }
        }

        6 -> { // PAD — card with a ring and a check mark
            drawRoundRect(
                ink,
                topLeft = p(0.38f, 0.47f),
                size = Size(dim(0.24f), dim(0.34f)),
                cornerRadius = CornerRadius(dim(0.02f)),
            )
            // The cut line at x 0.41 runs almost the full card height (0.49 to 0.79, inside 0.47
            // to 0.81).
            drawLine(cut, p(0.41f, 0.49f), p(0.41f, 0.79f), dim(0.012f))
            drawCircle(cut, dim(0.05f), p(cx, 0.58f), style = Stroke(dim(0.015f)))
            // The check is an open path, stroked in the verified-on-ink colour. It is transparent
            // when locked.
            drawPath(
                Path().apply {
                    moveTo(ox + d * 0.44f, oy + d * 0.71f)
                    lineTo(ox + d * 0.49f, oy + d * 0.76f)
                    lineTo(ox + d * 0.58f, oy + d * 0.66f)
                },
                if (locked) Color.Transparent else SealColors.verifiedOnInk,
                style = Stroke(dim(0.03f), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }

        7 -> { // bird trailing a dotted flight path
            // dots along a quadratic Bézier curve
            for (t in listOf(0f, 0.25f, 0.5f, 0.75f)) {
                val u = 1f - t
                val a = u * u
                val b = 2 * u * t
                val c = t * t
                drawCircle(
                    ink,
                    dim(0.018f),
                    p(0.32f * a + b * 0.4f + c * 0.55f, a * 0.8f + b * 0.62f + c * 0.6f),
                )
            }
            drawPath(bird(ox + d * 0.6f, oy + d * 0.56f, d * 0.12f), ink)
        }

        8 -> { // LAUREL — a leaf spray on each side
            // The first pass draws the left spray. In the mirrored pass, x is reflected about 0.5
            // and the leaf's horizontal direction is flipped. Leaf bases sit on a circle of radius
            // 0.15 around (0.5, 0.63) at angles 120° to 240°. For example, 180° places a base at x
            // 0.35.
            for (mirror in listOf(false, true)) {
                // leaves
                for (a in listOf(120f, 150f, 180f, 210f, 240f)) {
                    val rad = a * PI.toFloat() / 180f
                    val dx0 = cos(rad)
                    val dy0 = sin(rad)
                    // turn the radial direction outward by the (0.55, 0.83) tilt
                    val tx = dx0 * 0.55f + (-dy0) * 0.83f
                    val ty = dy0 * 0.55f + dx0 * 0.83f
                    // 0.55² + 0.83² = 0.9914, so the turned vector is slightly short (m ≈ 0.9957).
                    // Dividing by m restores unit length, so each leaf is exactly 0.075·d long.
                    val m = sqrt(tx * tx + ty * ty)
                    val rx = 0.5f + dx0 * 0.15f
                    val px = ox + d * (if (mirror) 1f - rx else rx)
                    val py = oy + d * (0.63f + 0.15f * dy0)
                    val dir = if (mirror) -1f else 1f
                    drawPath(
                        leaf(px, py, dir * tx / m, ty / m, d * 0.075f, d * 0.025f),
                        ink,
                    )
                }
                // stem
                drawArc(
                    color = ink,
                    startAngle = if (mirror) -70f else 105f,
                    sweepAngle = 145f,
                    useCenter = false,
                    topLeft = p(0.35f, 0.48f),
                    size = Size(dim(0.30f), dim(0.30f)),
                    style = Stroke(dim(0.02f), cap = StrokeCap.Round),
                )
            }
            // The stem arcs share the leaves' circle (bounds 0.35 to 0.65). Since angles grow
            // clockwise from 3 o'clock, they cover 105° to 250° and −70° to 75°. The dot at 0.79
            // closes the gap they leave at the bottom.
            drawCircle(ink, dim(0.02f), p(cx, 0.79f))
        }

        9 -> { // bell with sound waves
            // bell body
            drawPath(
                Path().apply {
                    // The bell's triangle top, from 0.61 to 0.70, sits on a body rectangle from
                    // 0.70 to 0.81. The clapper is a cut dot at 0.75, and the knob at 0.57 is ink.
                    moveTo(ox + d * 0.40f, oy + d * 0.70f)
                    lineTo(ox + d * 0.50f, oy + d * 0.61f)
                    lineTo(ox + d * 0.60f, oy + d * 0.70f)
                    close()
                },
                ink,
            )
            drawRect(ink, topLeft = p(0.42f, 0.70f), size = Size(dim(0.16f), dim(0.11f)))
            drawCircle(cut, dim(0.022f), p(cx, 0.75f))
            drawCircle(ink, dim(0.020f), p(cx, 0.57f))
            // soundwaves
            for ((i, r) in listOf(0.065f, 0.11f).withIndex()) {
                // The arcs are centred on the knob with radii 0.065 and 0.11. They sweep 220° to
                // 320° across the top. The outer arc uses 60% of the ink's alpha.
                drawArc(
                    color = ink.copy(alpha = ink.alpha * (1f - i * 0.4f)),
                    startAngle = 220f,
                    sweepAngle = 100f,
                    useCenter = false,
                    topLeft = p(cx - r, 0.57f - r),
                    size = Size(dim(2 * r), dim(2 * r)),
                    style = Stroke(dim(0.025f), cap = StrokeCap.Round),
                )
            }
        }

        else -> { // medallion with a small bird at the centre
            // When unlocked, the disc is filled with the shield colour, ringed in deep gold and
            // topped by a gold bird. When locked, the fill is transparent and the ring and bird
            // take the dimmed ink. The bird is shifted 0.005·d down.
            val center = p(cx, cy)
            drawCircle(
                if (locked) Color.Transparent else SealColors.shieldBottom,
                dim(0.09f),
                center,
            )
            drawCircle(if (locked) ink else SealColors.goldDeep, dim(0.09f), center, style = Stroke(dim(0.015f)))
            drawPath(
                bird(center.x, center.y + dim(0.005f), dim(0.06f)),
                if (locked) ink else SealColors.goldTop,
            )
        }
    }
}
