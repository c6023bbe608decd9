/*
 * Draws the animated illustrations for what appear to be "what's new" cards, each a DrawScope
 * extension driven by one time value t. Most scenes get their anchor and size unit from wnStage
 * and time their parts with tourStep windows and the overshooting wnPop curve. Shared pieces
 * (waxSeal, drawLoftHouse, logoPigeon, wnText, mix) keep the scenes visually consistent. The calls
 * hold no state between frames, so the caller redraws with a new t to animate. The loft scenes
 * combine loftOrbit or a hop trail with drawLoftHouse and the pigeon-and-letter motif.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * A full turn in radians (2π) as a Float, used for angle loops and for wrapping orbit angles.
 */
private const val WN_TAU = 6.2831855f

/**
 * Most of these palette entries are aliases of SealColors, so changing a SealColors value also
 * recolours every scene here.
 */
private val WN_BRASS = SealColors.gold
private val WN_BRASS_LIGHT = SealColors.rimLight
private val WN_AIRMAIL = Color(0xFF9DB4D3)
private val WN_PAPER = Color(0xFFEDE4D3)
private val WN_WAX = SealColors.seal
private val WN_SAGE = SealColors.verifiedOnInk
private val WN_NAVY = SealColors.shieldTop

/** Orbit angles at which the lofts sit around the globe. */
val LOFT_ORBIT_STOPS = floatArrayOf(0.35f, 1.4f, 2.45f, 3.5f, 4.55f, 5.6f)

/**
 * Returns the shared anchor point and size unit. The anchor is at the horizontal centre and 36% of
 * the height, and the unit is the smaller of 36% of the width and 22% of the height. For example,
 * a 400×800 canvas gives an anchor of (200, 288) and a unit of min(144, 176) = 144.
 */
private fun DrawScope.wnStage(): Pair<Offset, Float> {
    val origin = Offset(size.width / 2f, size.height * 0.36f)
    val scale = minOf(size.width * 0.36f, size.height * 0.22f)
    return origin to scale
}

/**
 * Centres the text on [at] by subtracting half of its measured size. The text is measured again on
 * every call, so each frame lays it out anew.
 */
private fun DrawScope.wnText(
    measurer: TextMeasurer,
    text: String,
    at: Offset,
    sp: Float,
    color: Color,
    weight: FontWeight = FontWeight.Bold,
) {
    val laid = measurer.measure(
        text,
        TextStyle(color = color, fontSize = sp.sp, fontWeight = weight),
    )
    drawText(
        laid,
        topLeft = Offset(
            at.x - laid.size.width / 2f,
            at.y - laid.size.height / 2f,
        ),
    )
}

/** Overshooting pop-in that runs for half a second from [start]. */
fun wnPop(start: Float, t: Float): Float {
    // Clamps elapsed time to a 0..1 progress over 0.5 units of t. Times before [start] give
    // exactly 0, which lets callers skip drawing with a `<= 0f` check.
    val u = ((t - start) / 0.5f).coerceIn(0f, 1f)
    if (u <= 0f) return 0f
    if (u >= 1f) return 1f
    val c1 = 1.70158f
    val c3 = c1 + 1f
    val k = u - 1f
    // This is a back-eased curve that overshoots above 1 before it settles. At u = 0.5, k = −0.5,
    // so 1 + 2.70158·(−0.125) + 1.70158·0.25 ≈ 1.088. Callers that use the result as a size
    // therefore grow briefly past full size, and they clamp it before using it as an alpha.
    return 1f + c3 * k * k * k + c1 * k * k
}

/**
 * Draws a blob of 24 samples with seven lobes, then an inner ring and a light centre dot. A zero
 * or negative alpha draws nothing.
 */
private fun DrawScope.waxSeal(center: Offset, radius: Float, alpha: Float) {
    if (alpha <= 0f) return
    val lobes = 7
    val path = Path()
    val steps = 24
    // The loop runs 0..steps inclusively, so the last point lands back on the first before
    // close().
    for (i in 0..steps) {
        val a = i.toFloat() / steps * WN_TAU
        // The radius swings ±7%. For example, radius 10 gives an edge between 9.3 and 10.7.
        val wobble = (1f + 0.07f * sin(a * lobes)) * radius
        val p = Offset(
            center.x + cos(a) * wobble,
            center.y + sin(a) * wobble,
        )
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    path.close()
    drawPath(path, WN_WAX.copy(alpha = alpha))
    // The ring sits at 70% of the radius, with a stroke 10% of the radius wide and 60% of the
    // seal's alpha.
    drawCircle(SealColors.sealDeep.copy(alpha = alpha * 0.6f), radius * 0.7f, center, style = Stroke(0.1f * radius))
    drawCircle(WN_BRASS_LIGHT.copy(alpha = alpha), radius * 0.18f, center)
}

/**
 * Draws a house outline of a roof peak, eaves and inset walls, with an arched door and a sill
 * line. The height is 86% of [width]. [lit] drives both the glow behind the house and the door
 * colour, and [alpha] fades the whole house.
 */
fun DrawScope.drawLoftHouse(center: Offset, width: Float, lit: Float, alpha: Float = 1f) {
    if (alpha <= 0f) return
    val height = width * 0.86f
    val left = center.x - width / 2f
    val top = center.y - height / 2f
    // The radial glow reaches 1.25× the width and is skipped entirely when lit is 0.
    if (lit > 0f) {
        drawCircle(
            brush = Brush.radialGradient(
                listOf(WN_BRASS.copy(alpha = 0.55f * lit * alpha), Color.Transparent),
                center = center,
                radius = width * 1.25f,
            ),
            radius = width * 1.25f,
            center = center,
        )
    }
    // The outline runs from the peak to the right eave at 42% of the height, steps in to the wall
    // at 90% of the width, goes down to the base, across to the 10% wall, and back out to the left
    // eave.
    val body = Path().apply {
        moveTo(center.x, top)
        lineTo(left + width, top + height * 0.42f)
        lineTo(left + width * 0.9f, top + height * 0.42f)
        lineTo(left + width * 0.9f, top + height)
        lineTo(left + width * 0.1f, top + height)
        lineTo(left + width * 0.1f, top + height * 0.42f)
        lineTo(left, top + height * 0.42f)
        close()
    }
    drawPath(body, WN_NAVY.copy(alpha = alpha))
    drawPath(body, WN_BRASS.copy(alpha = alpha), style = Stroke(width * 0.06f))
    // The door is 30% of the width wide and runs from 66% to 95% of the height. Its arch is a
    // cubic curve whose control points rise to 46%.
    val door = Path().apply {
        val dw = width * 0.3f
        moveTo(center.x - dw / 2f, top + height * 0.95f)
        lineTo(center.x - dw / 2f, top + height * 0.66f)
        cubicTo(
            center.x - dw / 2f, top + height * 0.46f,
            center.x + dw / 2f, top + height * 0.46f,
            center.x + dw / 2f, top + height * 0.66f,
        )
        lineTo(center.x + dw / 2f, top + height * 0.95f)
        close()
    }
    // The door colour moves from TOUR_NIGHT at lit 0 to the light brass at lit 1.
    drawPath(
        door,
        lerp(TOUR_NIGHT, WN_BRASS_LIGHT, lit).copy(alpha = alpha),
    )
    drawLine(
        WN_BRASS.copy(alpha = alpha),
        Offset(center.x - width * 0.32f, top + height * 0.98f),
        Offset(center.x + width * 0.32f, top + height * 0.98f),
        width * 0.05f,
        StrokeCap.Round,
    )
}

/**
 * Centres drawTourPigeon's box on [center] at the given width.
 */
private fun DrawScope.logoPigeon(center: Offset, width: Float, alpha: Float, facingLeft: Boolean = false) {
    // The height keeps a 662:530 width-to-height ratio.
    val height = width * 530f / 662f
    if (facingLeft) {
        // Scaling x by −1 about the centre mirrors the pigeon in place, so the box position stays
        // the same.
        withTransform({ scale(-1f, 1f, center) }) {
            drawTourPigeon(center.x - width / 2f, center.y - height / 2f, width, height, alpha)
        }
    } else {
        drawTourPigeon(center.x - width / 2f, center.y - height / 2f, width, height, alpha)
    }
}

/** Point on the tilted orbit ellipse around [c]; the third value is positive on the front half. */
fun loftOrbit(c: Offset, r: Float, theta: Float): Triple<Float, Float, Float> {
    // The ellipse is 1.32r wide and 0.36r tall and is tilted by −0.24 rad. For example, at theta =
    // π/2 the point is about (c.x + 0.086r, c.y + 0.35r) with a third value of 1. Since screen y
    // grows downward, a positive sin(theta) marks the lower, nearer half.
    val rx = r * 1.32f
    val ry = r * 0.36f
    val a = -0.24f
    val lx = cos(theta) * rx
    val ly = sin(theta) * ry
    // This applies a standard 2D rotation by a to the ellipse point before offsetting it to c.
    return Triple(c.x + cos(a) * lx - sin(a) * ly, c.y + sin(a) * lx + cos(a) * ly, sin(theta))
}

/**
 * Draws a glow ring, a dotted orbit, six lofts, a fading trail and the pigeon carrying a sealed
 * letter. The pigeon moves along the orbit at an angle that grows with t. Each loft lights up when
 * the pigeon passes its stop and dims over the next 1.6 rad.
 */
fun DrawScope.drawLoftsOverGlobe(t: Float) {
    val origin = Offset(size.width / 2f, size.height * 0.36f)
    // This uses the same anchor as wnStage, but with its unit scaled by 1.15 to get the orbit
    // radius.
    val r = minOf(size.width * 0.36f, size.height * 0.22f) * 1.15f
    drawCircle(
        Brush.radialGradient(
            listOf(Color.Transparent, WN_BRASS.copy(alpha = 0.16f), Color.Transparent),
            center = origin,
            radius = r * 1.22f,
        ),
        r * 1.22f,
        origin,
    )
    // theta0 is the pigeon's orbit angle. It grows without bound, so the modulo below is what
    // makes lofts relight on later laps.
    val theta0 = t * 0.85f + 0.12f

    // Draws 72 dots around the orbit. Dots on the front half are larger and brighter, which gives
    // the ellipse a sense of depth.
    repeat(72) { k ->
        val (sx, sy, tilt) = loftOrbit(origin, r, k / 72f * WN_TAU)
        drawCircle(
            WN_BRASS_LIGHT.copy(alpha = if (tilt > 0f) 0.45f else 0.12f),
            radius = if (tilt > 0f) 1.6f else 1.1f,
            center = Offset(sx, sy),
        )
    }

    for (a in LOFT_ORBIT_STOPS) {
        val (sx, sy) = loftOrbit(origin, r, a)
        // Wraps the angle since the pigeon passed this stop into 0..τ. Adding τ before the second
        // % keeps negative differences positive.
        val behind = ((theta0 - a) % WN_TAU + WN_TAU) % WN_TAU
        // For example, at t = 1, theta0 = 0.97. The stop at 0.35 has behind = 0.62, so lit = 1 −
        // 0.62/1.6 ≈ 0.61 and shade ≈ 0.35 + 0.65·0.61 ≈ 0.75. Stops the pigeon has not yet
        // reached give 0.
        val lit = if (theta0 >= a) (1f - (behind / 1.6f)).coerceIn(0f, 1f) else 0f
        val shade = if (theta0 >= a) 0.35f + 0.65f * lit else 0f
        // Lofts on the back half are drawn smaller and at 35% alpha.
        val front = sin(a) > 0f
        drawLoftHouse(
            Offset(sx, sy - r * 0.08f),
            r * (if (front) 0.22f else 0.17f),
            shade,
            alpha = if (front) 1f else 0.35f,
        )
        // The pulse ring only appears on front lofts. It widens from 0.16r to 0.46r as lit fades
        // from 1 to 0.
        if (lit > 0f && front) {
            drawCircle(
                WN_BRASS_LIGHT.copy(alpha = 0.7f * lit),
                r * (0.16f + 0.3f * (1f - lit)),
                Offset(sx, sy - r * 0.08f),
                style = Stroke(2.5f),
            )
        }
    }

    // Fourteen trail dots sit behind the pigeon at 0.06 rad steps. Their alpha falls to 0 at k =
    // 14, and their size shrinks by 1/20 per step.
    for (k in 1..14) {
        val back = k * 0.06f
        val (sx, sy, tilt) = loftOrbit(origin, r, theta0 - back)
        drawCircle(
            WN_BRASS.copy(alpha = (if (tilt > 0f) 0.6f else 0.18f) * (1f - k / 14f)),
            2.4f * (1f - k / 20f),
            Offset(sx, sy),
        )
    }

    val (px, py, depth) = loftOrbit(origin, r, theta0)
    val front = depth > 0f
    val z = if (front) 1f else 0.3f
    // A small vertical bob of ±2% of r, driven by sin(7t).
    val bob = sin(7f * t) * r * 0.02f
    val pigeon = Offset(px, py - r * 0.06f + bob)
    val pw = r * (if (front) 0.42f else 0.3f)
    // On most of the front half, x decreases as theta grows. The mirrored pigeon used there
    // therefore faces the way it moves.
    logoPigeon(pigeon, pw, z, facingLeft = front)

    // Letter carried below the pigeon.
    val lw = pw * 0.34f
    val lh = lw * 0.66f
    // The letter sits 42% of the pigeon width below it, nudged 8% sideways to follow the facing.
    val letter = Offset(pigeon.x + (if (front) pw * 0.08f else -pw * 0.08f), pigeon.y + pw * 0.42f)
    drawRoundRect(
        WN_PAPER.copy(alpha = z),
        Offset(letter.x - lw / 2f, letter.y - lh / 2f),
        Size(lw, lh),
        CornerRadius(lw * 0.1f),
    )
    drawPath(
        Path().apply {
            moveTo(letter.x - lw / 2f, letter.y - lh / 2f)
            lineTo(letter.x, letter.y + lh * 0.05f)
            lineTo(letter.x + lw / 2f, letter.y - lh / 2f)
        },
        WN_AIRMAIL.copy(alpha = z),
        style = Stroke(1.6f),
    )
    // The seal sits on the tip of the envelope flap's V, with the same depth alpha as the pigeon.
    waxSeal(Offset(letter.x, letter.y + lh * 0.05f), lw * 0.16f, z)
}

fun DrawScope.drawKeepsakeArt(t: Float) {
    // A note moves down into a box and shrinks as it goes. The lid then swings shut, a seal pops
    // on, and sparkles orbit the box. Each phase is gated by its own tourStep window or wnPop
    // start time.
    val (c, s) = wnStage()
    val card = Offset(c.x, c.y + s * 0.45f)
    val w = s * 1.2f
    val h = s * 0.62f

    val lift = tourStep(0.7f, 1.4f, t)
    val gleam = tourStep(0.25f, 0.6f, t)
    run {
        val from = Offset(c.x - s * 0.25f, c.y - s * 0.7f)
        val to = Offset(card.x, card.y - h * 0.1f)
        val pos = mix(from, to, lift)
        // At lift 1 the note has shrunk to 38% of its starting size, the same fraction used for
        // its width and height.
        val shrink = 1f - lift * 0.62f
        val ex = s * 1.25f * shrink
        val ey = s * 0.52f * shrink
        // Once lift reaches 1 the note is no longer drawn, which leaves only the closed box.
        if (lift < 1f) {
            drawRoundRect(
                WN_PAPER.copy(alpha = 1f - lift * 0.4f),
                Offset(pos.x - ex / 2f, pos.y - ey / 2f),
                Size(ex, ey),
                CornerRadius(ey * 0.35f),
            )
            repeat(3) { i ->
                drawRoundRect(
                    TOUR_NIGHT.copy(alpha = 0.35f),
                    Offset(pos.x - ex * 0.38f, pos.y - ey * 0.28f + i * ey * 0.22f),
                    Size(ex * (0.76f - i * 0.18f), ey * 0.1f),
                    CornerRadius(ey * 0.05f),
                )
            }
            // The gleam ring only appears while gleam is strictly between its ends. It grows and
            // fades as gleam rises.
            if (gleam in 0.01f..0.99f) {
                drawCircle(
                    WN_BRASS_LIGHT.copy(alpha = 1f - gleam),
                    s * (0.12f + 0.3f * gleam),
                    Offset(pos.x + ex * 0.2f, pos.y),
                    style = Stroke(3f),
                )
            }
        }
    }
    drawCircle(
        Brush.radialGradient(
            listOf(WN_BRASS.copy(alpha = 0.3f), Color.Transparent),
            center = card,
            radius = w,
        ),
        w,
        card,
    )
    drawRoundRect(WN_NAVY, Offset(card.x - w / 2f, card.y - h / 2f), Size(w, h), CornerRadius(s * 0.08f))
    drawRoundRect(
        WN_BRASS,
        Offset(card.x - w / 2f, card.y - h / 2f),
        Size(w, h),
        CornerRadius(s * 0.08f),
        style = Stroke(s * 0.035f),
    )
    drawLine(
        WN_BRASS.copy(alpha = 0.6f),
        Offset(card.x - w / 2f, card.y),
        Offset(card.x + w / 2f, card.y),
        s * 0.02f,
    )
    // Lid swings shut around its top-left corner.
    val ang = (1f - tourStep(1.35f, 1.75f, t)) * -70f
    withTransform({ rotate(ang, Offset(card.x - w / 2f, card.y - h / 2f)) }) {
        drawRoundRect(WN_NAVY, Offset(card.x - w / 2f - s * 0.03f, card.y - h / 2f - s * 0.16f), Size(w + s * 0.06f, s * 0.18f), CornerRadius(s * 0.05f))
        drawRoundRect(WN_BRASS, Offset(card.x - w / 2f - s * 0.03f, card.y - h / 2f - s * 0.16f), Size(w + s * 0.06f, s * 0.18f), CornerRadius(s * 0.05f), style = Stroke(s * 0.03f))
    }

    val seal = wnPop(1.75f, t)
    // The seal's radius uses the overshooting pop value, while its alpha is clamped to 0..1
    // because the pop can exceed 1.
    waxSeal(Offset(card.x, card.y - h * 0.08f), s * 0.17f * seal, seal.coerceIn(0f, 1f))
    val sparkle = tourStep(1.9f, 2.3f, t)
    // Six sparkles circle the box on an ellipse squashed to 60% in y, with their radius breathing
    // ±8%. Each sparkle twinkles on its own phase k, and the whole group fades in with the sparkle
    // step.
    repeat(6) { k ->
        val orbit = s * (0.85f + 0.08f * sin(2f * t + k))
        val a = k / 6f * WN_TAU + t * 0.3f
        val tw = 0.5f + 0.5f * sin(3f * t + k)
        drawCircle(
            WN_BRASS_LIGHT.copy(alpha = 0.8f * sparkle * tw),
            s * 0.025f,
            Offset(card.x + orbit * cos(a), card.y + orbit * sin(a) * 0.6f),
        )
    }
}

fun DrawScope.drawCherAmiArt(t: Float, ts: TextMeasurer) {
    // A bobbing large pigeon gets a tag labelled "AI". Three icon bubbles on stalks then pop in
    // one after another, and a lock badge fades in last.
    val (c, s) = wnStage()
    val bob = sin(t * 2.4f) * s * 0.04f

    val main = Offset(c.x - s * 0.15f, c.y + s * 0.25f + bob)
    val mRad = s * 1.15f
    drawCircle(
        Brush.radialGradient(listOf(WN_AIRMAIL.copy(alpha = 0.3f), Color.Transparent), main, s * 1.2f),
        s * 1.2f,
        main,
    )
    // The pigeon fades in over the first 0.5 of t, sized at 1.15 units wide.
    logoPigeon(main, mRad, tourStep(0f, 0.5f, t))
    val stringPop = wnPop(0.4f, t)
    val tag = Offset(main.x - s * 0.55f, main.y + s * 0.5f)
    drawRoundRect(
        WN_BRASS.copy(alpha = stringPop.coerceIn(0f, 1f)),
        Offset(tag.x - s * 0.18f * stringPop, tag.y - s * 0.1f * stringPop),
        Size(s * 0.36f * stringPop, s * 0.2f * stringPop),
        CornerRadius(s * 0.1f),
    )
    // The label waits until the tag has passed 60% of its pop, so text never appears on a tag that
    // is still too small.
    if (stringPop > 0.6f) wnText(ts, "AI", tag, 11f, TOUR_NIGHT)

    val prongs = listOf(
        Offset(c.x + s * 0.75f, c.y - s * 0.6f),
        Offset(c.x - s * 0.75f, c.y - s * 0.75f),
        Offset(c.x + s * 0.95f, c.y + s * 0.2f),
    )
    // The bubbles start popping at t = 0.7, 1.15 and 1.6, and each bobs on its own phase.
    prongs.forEachIndexed { i, p ->
        val pop = wnPop(0.7f + i * 0.45f, t)
        // wnPop returns exactly 0 before its start, so bubbles that have not started are skipped
        // entirely.
        if (pop <= 0f) return@forEachIndexed
        val wobble = sin(t * 1.6f + i * 2f) * s * 0.04f
        val center = p + Offset(0f, wobble)
        val r = s * 0.3f * pop
        drawCircle(WN_PAPER, r, center)
        drawCircle(WN_BRASS, r, center, style = Stroke(2f))
        // The stalk points toward the main pigeon and covers 28% of the distance to its centre.
        drawLine(WN_PAPER, center, mix(center, main, 0.28f), r * 0.18f, StrokeCap.Round)
        when (i) {
            0 -> {
                drawCircle(WN_BRASS, r * 0.32f, center)
                // Eight short rays between 0.45r and 0.62r rotate with t around the filled centre.
                repeat(8) { rI ->
                    val a = rI / 8f * WN_TAU + t * 0.6f
                    drawLine(
                        WN_BRASS,
                        Offset(center.x + cos(a) * r * 0.45f, center.y + sin(a) * r * 0.45f),
                        Offset(center.x + cos(a) * r * 0.62f, center.y + sin(a) * r * 0.62f),
                        r * 0.07f,
                        StrokeCap.Round,
                    )
                }
            }
            1 -> {
                // Open book: two pages with ruled lines.
                val page = r * 0.55f
                drawRoundRect(
                    WN_NAVY,
                    Offset(center.x - page, center.y - page * 0.45f),
                    Size(page * 0.95f, page * 0.9f),
                    CornerRadius(3f),
                )
                drawRoundRect(
                    WN_NAVY,
                    Offset(center.x + page * 0.05f, center.y - page * 0.45f),
                    Size(page * 0.95f, page * 0.9f),
                    CornerRadius(3f),
                )
                repeat(3) { row ->
                    val y = center.y - page * 0.2f + row * page * 0.22f
                    drawLine(WN_PAPER, Offset(center.x - page * 0.8f, y), Offset(center.x - page * 0.2f, y), 1.5f)
                    drawLine(WN_PAPER, Offset(center.x + page * 0.25f, y), Offset(center.x + page * 0.8f, y), 1.5f)
                }
            }
            else -> wnText(ts, "\$ \u21c4 \u20ac", center, 13f, WN_NAVY)
        }
    }
    // The badge sits to the lower right of the pigeon. Its circle, body and shackle arc all share
    // the `locked` fade.
    val locked = tourStep(2.0f, 2.3f, t)
    val lock = Offset(main.x + s * 0.55f, main.y + s * 0.55f)
    drawCircle(WN_SAGE.copy(alpha = 0.9f * locked), s * 0.13f, lock)
    drawRoundRect(TOUR_NIGHT.copy(alpha = locked), Offset(lock.x - s * 0.055f, lock.y - s * 0.01f), Size(s * 0.11f, s * 0.08f), CornerRadius(2f))
    drawArc(TOUR_NIGHT.copy(alpha = locked), 180f, 180f, false,
        topLeft = Offset(lock.x - s * 0.04f, lock.y - s * 0.07f),
        size = Size(s * 0.08f, s * 0.11f), style = Stroke(s * 0.02f))
}

fun DrawScope.drawInviteArt(t: Float) {
    // A group circle holds three bubbles, and a glowing two-part badge sits above it. Three
    // avatars slide from under the badge down to points around the group. Each avatar then gets a
    // tick that pops in, staggered by 0.4 per avatar.
    val (c, s) = wnStage()
    val hub = Offset(c.x, c.y + s * 0.3f)
    drawCircle(WN_BRASS.copy(alpha = 0.18f), s * 0.75f, hub)
    drawCircle(WN_BRASS, s * 0.75f, hub, style = Stroke(2.5f))
    repeat(3) { i ->
        val bubble = s * 0.12f
        // The angles are −π/2 − 0.7, −π/2 and −π/2 + 0.7, a fan centred straight up. For example,
        // i = 1 places its bubble 0.25 units above the hub, shifted down by the bubble radius.
        val a = i * 0.7f - (PI / 2).toFloat() - 0.7f
        drawCircle(WN_AIRMAIL, bubble, Offset(hub.x + cos(a) * s * 0.4f, hub.y + sin(a) * s * 0.25f + bubble))
    }
    val card = Offset(c.x, c.y - s * 0.8f)
    val cw = s * 0.42f
    val ch = s * 0.2f
    // The glow factor swings between 0.2 and 1.0.
    val glow = sin(t * 2.5f) * 0.4f + 0.6f
    drawCircle(
        Brush.radialGradient(listOf(WN_BRASS.copy(alpha = 0.4f * glow), Color.Transparent), card, radius = s * 0.7f),
        s * 0.7f,
        card,
    )
    // The two stroked pills overlap. One is offset left by 85% of its width and the other by 15%.
    drawRoundRect(WN_BRASS_LIGHT, Offset(card.x - cw * 0.85f, card.y - ch / 2f), Size(cw, ch), CornerRadius(ch / 2f), style = Stroke(s * 0.06f))
    drawRoundRect(WN_BRASS, Offset(card.x - cw * 0.15f, card.y - ch / 2f), Size(cw, ch), CornerRadius(ch / 2f), style = Stroke(s * 0.06f))
    val pts = listOf(
        Offset(hub.x - cw, hub.y + s * 0.25f),
        Offset(hub.x, hub.y + cw),
        Offset(hub.x + cw, hub.y + s * 0.25f),
    )
    // Each avatar travels from just below the badge, spread 0.25 units apart, to its point p.
    pts.forEachIndexed { i, p ->
        val travel = Offset(card.x + (i - 1) * s * 0.25f, card.y + ch)
        // Eight faint dots mark the path from u = 0 to 7/8. The dots are drawn before the rise
        // check, so they show even before the avatar moves.
        repeat(8) { st -> drawCircle(WN_BRASS_LIGHT.copy(alpha = 0.25f), 1.8f, mix(travel, p, st / 8f)) }
        // Avatar i rises over t from 0.3 + 0.4i to 0.95 + 0.4i. Its tick pop starts at 1.0 + 0.4i,
        // just after that window ends.
        val rise = tourStep(0.3f + i * 0.4f, 0.95f + i * 0.4f, t)
        if (rise <= 0f) return@forEachIndexed
        val at = mix(travel, p, rise)
        drawCircle(WN_PAPER, s * 0.13f, at)
        drawCircle(WN_NAVY, s * 0.05f, Offset(at.x, at.y - s * 0.03f))
        drawArc(WN_NAVY, 200f, 140f, false, topLeft = Offset(at.x - s * 0.08f, at.y + s * 0.02f), size = Size(s * 0.16f, s * 0.12f), style = Stroke(s * 0.03f))
        val tickPop = wnPop(1.0f + i * 0.4f, t)
        if (tickPop > 0f) {
            val tick = Offset(at.x + s * 0.11f, at.y - s * 0.1f)
            drawCircle(WN_SAGE, s * 0.07f * tickPop, tick)
            drawPath(
                Path().apply {
                    moveTo(tick.x - s * 0.035f, tick.y)
                    lineTo(tick.x - s * 0.008f, tick.y + s * 0.028f)
                    lineTo(tick.x + s * 0.04f, tick.y - s * 0.03f)
                },
                TOUR_NIGHT,
                style = Stroke(s * 0.018f, cap = StrokeCap.Round),
            )
        }
    }
}

fun DrawScope.drawStatusArt(t: Float) {
    // Shows two screens joined by a dotted arch. The pigeon flies along the arch while progress
    // advances. Three status pills light up in turn, with one, two and two ticks, and the last one
    // is brass.
    val (c, s) = wnStage()
    val stateA = Offset(c.x - s * 1.0f, c.y + s * 0.1f)
    val stateB = Offset(c.x + s * 1.0f, c.y + s * 0.1f)

    // Quadratic curve from stateA to stateB, bowing up over the stage centre.
    fun arc(u: Float): Offset {
        val peak = Offset(c.x, c.y - s * 1.0f)
        val v = 1 - u
        val a = v * v
        val b = 2 * v * u
        val d = u * u
        // This is a quadratic Bézier with the peak as its control point, so the curve only reaches
        // halfway toward it. At u = 0.5 the y value is 0.5·(c.y + 0.1s) + 0.5·(c.y − s) = c.y −
        // 0.45s.
        return Offset(stateA.x * a + peak.x * b + stateB.x * d, a * stateA.y + b * peak.y + d * stateB.y)
    }

    listOf(stateA, stateB).forEach { p ->
        drawRoundRect(TOUR_NIGHT, Offset(p.x - s * 0.2f, p.y - s * 0.35f), Size(s * 0.4f, s * 0.7f), CornerRadius(s * 0.08f))
        drawRoundRect(WN_AIRMAIL, Offset(p.x - s * 0.2f, p.y - s * 0.35f), Size(s * 0.4f, s * 0.7f), CornerRadius(s * 0.08f), style = Stroke(3f))
    }
    val prog = tourStep(0.15f, 1.6f, t)
    // The 24 dots sample u = 0 to 23/24. Dots already behind the pigeon's progress are drawn
    // brighter.
    repeat(24) { step ->
        val u = step / 24f
        drawCircle(WN_BRASS_LIGHT.copy(alpha = if (u <= prog) 0.55f else 0.15f), 1.8f, arc(u))
    }
    val head = arc(prog)
    // The pigeon hovers 0.12 units above the curve. Its ±0.02 flutter dies out as the step from
    // 1.5 to 1.7 completes.
    val flyBob = s * 0.12f + sin(t * 9f) * s * 0.02f * (1f - tourStep(1.5f, 1.7f, t))
    logoPigeon(Offset(head.x, head.y - flyBob), s * 0.5f, alpha = 1f)
    // Each pair is (tick count, fade progress). The pills light at t ≈ 0.1, 1.55 and 2.0.
    val lit = listOf(1 to tourStep(0.1f, 0.35f, t), 2 to tourStep(1.55f, 1.8f, t), 2 to tourStep(2.0f, 2.25f, t))
    lit.forEachIndexed { i, (chord, u) ->
        val base = Offset(c.x + (i - 1) * s * 0.62f, c.y + s * 0.85f)
        val col = if (i == 2) WN_BRASS else WN_AIRMAIL
        drawRoundRect(col.copy(alpha = 0.85f * u + 0.15f), Offset(base.x - s * 0.26f, base.y - s * 0.12f), Size(s * 0.52f, s * 0.24f), CornerRadius(s * 0.12f))
        repeat(chord) { dot ->
            val dx = base.x - s * 0.06f + dot * s * 0.09f - (chord - 1) * s * 0.02f
            drawPath(
                Path().apply {
                    moveTo(dx - s * 0.05f, base.y)
                    lineTo(dx - s * 0.015f, base.y + s * 0.04f)
                    lineTo(dx + s * 0.05f, base.y - s * 0.045f)
                },
                TOUR_NIGHT.copy(alpha = 0.3f + 0.7f * u),
                style = Stroke(s * 0.025f, cap = StrokeCap.Round),
            )
        }
    }
}

fun DrawScope.drawStickersArt(t: Float, ts: TextMeasurer) {
    // Six round stickers in a 3×2 grid pop in 0.18 apart, starting at 0.15. Each sticker is
    // tilted, shadowed and given a white rim, then drawn with its own motif chosen by index. After
    // t = 1.8 they all jiggle.
    val (c, s) = wnStage()
    val cell = s * 0.62f
    repeat(6) { i ->
        val col = i % 3
        val row = i / 3
        // Grid cells are 1.15 cell sizes apart, with the middle column on the stage centre.
        val center = Offset(c.x + (col - 1) * cell * 1.15f, c.y - s * 0.35f + row * cell * 1.15f)
        val reveal = wnPop(0.15f + i * 0.18f, t)
        if (reveal <= 0f) return@repeat
        // The jiggle is ±6° once t passes 1.8. Before that the stickers hold still.
        val jiggle = if (t > 1.8f) sin(t * 3f + i) * 6f else 0f
        val r = 0.46f * cell * reveal
        // The base tilt is (i − 2.5)·3°, which gives −7.5°, −4.5°, −1.5°, 1.5°, 4.5° and 7.5°
        // across the six stickers.
        withTransform({ rotate(jiggle + (i - 2.5f) * 3f, center) }) {
            drawCircle(Color.Black.copy(alpha = 0.25f), r * 1.08f, center + Offset(0f, r * 0.08f))
            drawCircle(Color.White, r * 1.06f, center)
            when (i) {
                0 -> {
                    drawCircle(WN_AIRMAIL.copy(alpha = 0.35f), r, center)
                    logoPigeon(center, r * 1.5f, 1f, facingLeft = false)
                }
                1 -> {
                    drawCircle(WN_PAPER, r, center)
                    // The heart pulses ±8% in scale around the sticker centre.
                    val pulse = 1f + sin(t * 6f) * 0.08f
                    val heart = Path().apply {
                        moveTo(center.x, center.y + r * 0.5f)
                        cubicTo(center.x - r * 0.9f, center.y - r * 0.1f, center.x - r * 0.45f, center.y - r * 0.75f, center.x, center.y - r * 0.3f)
                        cubicTo(center.x + r * 0.45f, center.y - r * 0.75f, center.x + r * 0.9f, center.y - r * 0.1f, center.x, center.y + r * 0.5f)
                        close()
                    }
                    withTransform({ scale(pulse, pulse, center) }) {
                        drawPath(heart, WN_WAX)
                    }
                }
                2 -> {
                    drawCircle(WN_PAPER, r, center)
                    drawRoundRect(Color.White, Offset(center.x - r * 0.6f, center.y - r * 0.4f), Size(r * 1.2f, r * 0.8f), CornerRadius(4f))
                    drawPath(Path().apply {
                        moveTo(center.x - r * 0.6f, center.y - r * 0.4f)
                        lineTo(center.x, center.y + r * 0.05f)
                        lineTo(center.x + r * 0.6f, center.y - r * 0.4f)
                    }, WN_AIRMAIL, style = Stroke(2f))
                    waxSeal(Offset(center.x, center.y + r * 0.05f), r * 0.18f, 1f)
                }
                3 -> {
                    drawCircle(WN_NAVY, r, center)
                    // The lit dot advances one place every 0.25 of t and cycles through the three
                    // dots.
                    val frame = (t * 4f).toInt() % 3
                    repeat(3) { k -> drawCircle(if (k == frame) WN_BRASS_LIGHT else WN_AIRMAIL.copy(alpha = 0.4f), r * 0.14f, Offset(center.x + (k - 1) * r * 0.42f, center.y + r * 0.32f)) }
                    wnText(ts, "GIF", Offset(center.x, center.y - r * 0.15f), 13f, WN_BRASS_LIGHT)
                }
                4 -> {
                    // Cake with a flickering candle.
                    drawCircle(WN_PAPER, r, center)
                    drawRoundRect(WN_WAX, Offset(center.x - r * 0.5f, center.y - r * 0.05f), Size(r, r * 0.5f), CornerRadius(4f))
                    drawRoundRect(Color.White, Offset(center.x - r * 0.5f, center.y - r * 0.12f), Size(r, r * 0.14f), CornerRadius(4f))
                    drawLine(WN_BRASS, Offset(center.x, center.y - r * 0.14f), Offset(center.x, center.y - r * 0.42f), 3f)
                    // The candle flame's alpha flickers between 0.2 and 1.0.
                    drawCircle(
                        WN_BRASS_LIGHT.copy(alpha = sin(t * 10f) * 0.4f + 0.6f),
                        r * 0.08f,
                        Offset(center.x, center.y - r * 0.5f),
                    )
                }
                else -> {
                    drawCircle(WN_PAPER, r, center)
                    drawPath(Path().apply {
                        val spikes = 5
                        // Ten vertices alternate between 0.62r and 0.27r, which draws a
                        // five-pointed star. It starts pointing up and turns with t.
                        repeat(spikes * 2) { rI ->
                            val a = -PI.toFloat() / 2f + rI * PI.toFloat() / spikes + t * 0.4f
                            val rr = if (rI % 2 == 0) r * 0.62f else r * 0.27f
                            val px = center.x + cos(a) * rr
                            val py = center.y + sin(a) * rr
                            if (rI == 0) moveTo(px, py) else lineTo(px, py)
                        }
                        close()
                    }, WN_BRASS)
                }
            }
        }
    }
}

fun DrawScope.drawTextSizeArt(t: Float, ts: TextMeasurer) {
    // A sample "Aa" grows while a pill brightens, and a slider fills to a larger stop. After t = 2
    // a ring pulses around the pill. Everything is driven by grow, the sum of two tourStep
    // windows.
    val (c, s) = wnStage()
    val grow = tourStep(0.3f, 0.9f, t) + tourStep(1.3f, 1.9f, t)
    // The preview size goes from 26 when grow is 0 to 38 when grow is 2. The text is then drawn
    // 1.4× larger.
    val previewSp = 26f + (38f - 26f) * (grow / 2f)
    wnText(ts, "Aa", Offset(c.x - s * 0.45f, c.y - s * 0.45f), previewSp * 1.4f, WN_PAPER)
    val knob = Offset(c.x + s * 0.55f, c.y - s * 0.45f)
    val kw = s * (0.7f + grow * 0.12f)
    val kh = s * (0.26f + grow * 0.05f)
    drawRoundRect(WN_BRASS, Offset(knob.x - kw / 2f, knob.y - kh / 2f), Size(kw, kh), CornerRadius(kh / 2f))
    drawRoundRect(TOUR_NIGHT.copy(alpha = 0.6f), Offset(knob.x - kw * 0.3f, knob.y - kh * 0.1f), Size(kw * 0.6f, kh * 0.2f), CornerRadius(kh * 0.1f))
    // The ring restarts every 1.6 of t and grows as it fades. It is only drawn once t passes 2.
    val ring = ((t) % 1.6f) / 1.6f
    if (t > 2.0f) drawCircle(WN_BRASS_LIGHT.copy(alpha = 0.6f * (1f - ring)), kh * (0.3f + ring * 0.8f), knob, style = Stroke(2.5f))
    val slider = Offset(c.x, c.y + s * 0.55f)
    val left = slider.x - s * 0.95f
    val right = slider.x + s * 0.95f
    drawLine(WN_AIRMAIL.copy(alpha = 0.4f), Offset(left, slider.y), Offset(right, slider.y), s * 0.05f, StrokeCap.Round)
    val span = right - left
    // Fill moves a third of the track per unit of grow, so grow = 2 reaches the third stop.
    val fillX = left + grow / 3f * span
    drawLine(WN_BRASS, Offset(left, slider.y), Offset(fillX, slider.y), s * 0.05f, StrokeCap.Round)
    repeat(4) { i ->
        val sx = left + span * i / 3f
        // A stop counts as reached when its index is at most grow, with 0.01 of slack so that
        // exact whole values still light.
        drawCircle(if (i.toFloat() <= grow + 0.01f) WN_BRASS_LIGHT else WN_AIRMAIL.copy(alpha = 0.5f), s * (0.035f + 0.012f * i), Offset(sx, slider.y))
        wnText(ts, "A", Offset(sx, slider.y + s * 0.22f), 9f + i * 3f, Color.White.copy(alpha = 0.7f))
    }
    drawCircle(Color.White, s * 0.1f, Offset(fillX, slider.y))
    drawCircle(WN_BRASS, s * 0.1f, Offset(fillX, slider.y), style = Stroke(3f))
}

fun DrawScope.drawBellArt(t: Float) {
    // A phone shows a padlock, and a notification banner drops in and fades in. Beside it a bell
    // swings on its ring while arcs ripple outward on both sides.
    val (c, s) = wnStage()
    val phone = Offset(c.x + s * 0.55f, c.y + s * 0.2f)
    val pw = s * 0.8f
    val ph = s * 1.4f
    drawRoundRect(
        TOUR_NIGHT,
        Offset(phone.x - pw / 2f, phone.y - ph / 2f),
        Size(pw, ph),
        CornerRadius(pw * 0.16f),
    )
    drawRoundRect(
        WN_AIRMAIL,
        Offset(phone.x - pw / 2f, phone.y - ph / 2f),
        Size(pw, ph),
        CornerRadius(pw * 0.16f),
        style = Stroke(3f),
    )
    // Padlock near the top of the screen.
    val lock = Offset(phone.x, phone.y - ph * 0.32f)
    drawRoundRect(
        WN_PAPER,
        Offset(lock.x - s * 0.07f, lock.y - s * 0.02f),
        Size(s * 0.14f, s * 0.11f),
        CornerRadius(3f),
    )
    drawArc(
        WN_PAPER,
        180f, 180f, false,
        topLeft = Offset(lock.x - s * 0.05f, lock.y - s * 0.1f),
        size = Size(s * 0.1f, s * 0.14f),
        style = Stroke(s * 0.025f),
    )
    // Notification banner dropping into place.
    val land = tourStep(0.9f, 1.4f, t)
    val bw = pw * 0.86f
    val bh = s * 0.3f
    // The banner starts 0.3 units higher and settles as land goes from 0 to 1, and its alpha
    // follows land.
    val bannerY = phone.y - ph * 0.12f - (1f - land) * s * 0.3f
    drawRoundRect(
        WN_PAPER.copy(alpha = land),
        Offset(phone.x - bw / 2f, bannerY - bh / 2f),
        Size(bw, bh),
        CornerRadius(bh * 0.3f),
    )
    drawCircle(WN_NAVY.copy(alpha = land), bh * 0.3f, Offset(phone.x - bw / 2f + bh * 0.45f, bannerY))
    drawRoundRect(TOUR_NIGHT.copy(alpha = 0.4f * land), Offset(phone.x - bw / 2f + bh * 0.9f, bannerY - bh * 0.18f), Size(bw * 0.45f, bh * 0.12f), CornerRadius(2f))
    drawRoundRect(TOUR_NIGHT.copy(alpha = 0.2f * land), Offset(phone.x - bw / 2f + bh * 0.9f, bannerY + bh * 0.06f), Size(bw * 0.3f, bh * 0.12f), CornerRadius(2f))

    val bell = Offset(c.x - s * 0.55f, c.y - s * 0.25f)
    // The swing is ±18° at first. It damps to 30% of that as the step from 1.6 to 2.3 completes.
    val swing = sin(t * 6f) * 18f * (1f - tourStep(1.6f, 2.3f, t) * 0.7f)
    repeat(3) { i ->
        val phase = (t * 0.9f + i / 3f) % 1f
        val rr = s * (phase * 0.5f + 0.5f)
        val fade = 0.6f * (1f - phase)
        // The two 100° arcs face right (−50° to 50°) and left (130° to 230°). Compose measures
        // these angles clockwise from the +x axis.
        drawArc(
            WN_BRASS_LIGHT.copy(alpha = fade),
            -50f, 100f, false,
            topLeft = Offset(bell.x - rr, bell.y - rr),
            size = Size(rr * 2f, rr * 2f),
            style = Stroke(3f, cap = StrokeCap.Round),
        )
        drawArc(
            WN_BRASS_LIGHT.copy(alpha = fade),
            130f, 100f, false,
            topLeft = Offset(bell.x - rr, bell.y - rr),
            size = Size(rr * 2f, rr * 2f),
            style = Stroke(3f, cap = StrokeCap.Round),
        )
    }
    // Bell swings from its hanging ring.
    val pivot = Offset(bell.x, bell.y - s * 0.38f)
    // The rotation pivots on the hanging ring 0.38 units above the bell centre, so the body, lip,
    // clapper and ring all swing together.
    withTransform({ rotate(swing, pivot) }) {
        val body = Path().apply {
            moveTo(bell.x - s * 0.34f, bell.y + s * 0.25f)
            cubicTo(bell.x - s * 0.28f, bell.y + s * 0.1f, bell.x - s * 0.3f, bell.y - s * 0.32f, bell.x, bell.y - s * 0.34f)
            cubicTo(bell.x + s * 0.3f, bell.y - s * 0.32f, bell.x + s * 0.28f, bell.y + s * 0.1f, bell.x + s * 0.34f, bell.y + s * 0.25f)
            close()
        }
        drawPath(
            body,
            Brush.verticalGradient(
                listOf(SealColors.goldTop, WN_BRASS, SealColors.goldDeep),
                startY = bell.y - s * 0.34f,
                endY = bell.y + s * 0.25f,
            ),
        )
        drawRoundRect(SealColors.goldDeep, Offset(bell.x - s * 0.38f, bell.y + s * 0.22f), Size(s * 0.76f, s * 0.07f), CornerRadius(s * 0.035f))
        drawCircle(WN_BRASS, s * 0.07f, Offset(bell.x, bell.y + s * 0.34f))
        drawCircle(WN_BRASS, s * 0.05f, Offset(bell.x, bell.y - s * 0.38f), style = Stroke(3f))
    }
}

/**
 * Colours are indexed by facet position.
 */
private val PAPER_FACET_COLOURS = longArrayOf(
    0xFF2F5D9AL, 0xFF4C79B4L, 0xFF1F3A5FL, 0xFF2F5D9AL, 0xFFB8913FL, 0xFF15263FL,
)

/**
 * Without [paper], this just calls logoPigeon at full alpha. With [paper], it redraws
 * PIGEON_FACETS as flat filled polygons using PAPER_FACET_COLOURS, then adds the eye. Each facet i
 * reads PAPER_FACET_COLOURS[i], so PIGEON_FACETS may have at most six entries.
 */
fun DrawScope.drawLogoPigeonOn(c: Offset, width: Float, paper: Boolean, facingLeft: Boolean = false) {
    if (!paper) { logoPigeon(c, width, 1f, facingLeft); return }
    val h = width * 530f / 662f
    val l = c.x - width / 2f
    val t = c.y - h / 2f
    val sx = width / 662f
    val sy = h / 530f
    val fx = if (facingLeft) -1f else 1f
    withTransform({ scale(fx, 1f, c) }) {
        // Each facet's second component is read as a flat x,y array. An odd trailing value is
        // ignored by the size / 2 loop.
        PIGEON_FACETS.forEachIndexed { i, (_, p) ->
            val path = Path()
            for (k in 0 until p.size / 2) {
                // Coordinates are shifted by (200, 250) and then scaled by width/662 and
                // height/530 into the centred box.
                val px = l + (p[k * 2] - 200f) * sx
                val py = t + (p[k * 2 + 1] - 250f) * sy
                if (k == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            drawPath(path, Color(PAPER_FACET_COLOURS[i]))
        }
        // PIGEON_EYE is read as x, y and radius. The radius uses the smaller of the two scales, so
        // the eye stays round.
        drawCircle(
            Color(0xFFF4F3EF),
            minOf(sx, sy) * PIGEON_EYE[2],
            Offset(l + (PIGEON_EYE[0] - 200f) * sx, t + (PIGEON_EYE[1] - 250f) * sy),
        )
    }
}

/**
 * Draws two phones joined by a dotted three-hop trail through two lofts. The pigeon flies the hops
 * as one tourStep window, and each loft glows while the pigeon is near it. Everything is sized in
 * u, a unit tied to the canvas height, so the scene scales with the height.
 */
fun DrawScope.drawLoftHopExplainer(t: Float, ink: Color, muted: Color, paper: Boolean) {
    // u is 1/132 of the height, so all the fixed sizes below scale together.
    val u = size.height / 132f
    val base = size.height * 0.58f
    val w = size.width
    // The two middle stops sit 6u higher than the end stops.
    val hops = listOf(
        Offset(0.1f * w, base),
        Offset(0.37f * w, base - 6f * u),
        Offset(0.63f * w, base - 6f * u),
        Offset(w * 0.9f, base),
    )

    // Dotted hop trail arching between neighbouring stops.
    for (i in 0 until 40) {
        // p runs from 0 to 3 across the 40 dots. Clamping seg to 2 makes p = 3 map to segment 2 at
        // k = 1, the last stop.
        val p = i / 39f * 3f
        val seg = p.toInt().coerceAtMost(2)
        val k = p - seg
        val a = hops[seg]
        val b = hops[seg + 1]
        val x = a.x + (b.x - a.x) * k
        // Each hop bows up by 26u at its midpoint.
        val y = a.y + (b.y - a.y) * k - sin(k * PI.toFloat()) * 26f * u
        drawCircle(WN_BRASS.copy(alpha = 0.45f), 1.5f * u, Offset(x, y))
    }

    // flight runs over three legs. The clamp keeps leg in range when flight reaches exactly 3. For
    // example, flight 1.3 is leg 1 at 30%.
    val flight = tourStep(0.05f, 0.85f, t) * 3f
    val leg = flight.toInt().coerceAtMost(2)
    val legT = flight - leg

    // Phones at both ends of the hop.
    for (p in listOf(hops[0], hops[3])) {
        val topLeft = Offset(p.x - 9f * u, p.y - 16f * u)
        drawRoundRect(muted.copy(alpha = 0.18f), topLeft, Size(18f * u, 32f * u), CornerRadius(4f * u))
        drawRoundRect(muted, topLeft, Size(18f * u, 32f * u), CornerRadius(4f * u), style = Stroke(u * 1.6f))
    }

    for (i in 1..2) {
        // The glow peaks when flight equals the loft's index and reaches 0 at 0.625 away. For
        // example, at flight 1.3 loft 1 gets 0.52, which beats its passed value of 0.35.
        val glow = (1f - abs(flight - i) * 1.6f).coerceIn(0f, 1f)
        val passed = if (flight >= i) 0.35f else 0f
        drawLoftHouse(hops[i], 34f * u, maxOf(glow, passed))
        if (glow > 0f) {
            drawCircle(
                WN_BRASS.copy(alpha = glow * 0.6f),
                (24f + 16f * (1f - glow)) * u,
                hops[i],
                style = Stroke(u * 2f),
            )
        }
    }

    val from = hops[leg]
    val to = hops[leg + 1]
    // The pigeon follows the same arch as the trail but 22u above it.
    val pigeon = Offset(
        from.x + (to.x - from.x) * legT,
        from.y + (to.y - from.y) * legT - sin(legT * PI.toFloat()) * 26f * u - 22f * u,
    )
    drawLogoPigeonOn(pigeon, 40f * u, paper)

    val letter = Offset(pigeon.x, pigeon.y + 14f * u)
    val letterTopLeft = Offset(letter.x - 8f * u, letter.y - 5f * u)
    drawRoundRect(
        if (paper) Color.White else WN_PAPER,
        letterTopLeft,
        Size(16f * u, 10f * u),
        CornerRadius(1.5f * u),
    )
    drawRoundRect(
        ink.copy(alpha = 0.5f),
        letterTopLeft,
        Size(16f * u, 10f * u),
        CornerRadius(1.5f * u),
        style = Stroke(u * 1f),
    )
    waxSeal(Offset(letter.x, letter.y + 0.5f * u), 2.6f * u, 1f)
}

/**
 * Linear interpolation between a and b, with u not clamped. For example, u = 0 gives a and u = 1
 * gives b.
 */
private fun mix(a: Offset, b: Offset, u: Float): Offset =
    Offset(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u)
