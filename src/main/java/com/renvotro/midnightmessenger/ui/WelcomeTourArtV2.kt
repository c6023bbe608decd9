/*
 * Draws the animated art for the welcome-tour slides onto a Compose DrawScope. Each slide function
 * rebuilds its whole picture from a single time value t on every call and keeps no state between
 * frames. v2Stage gives most slides a shared centre and base radius, tourStep splits t into
 * overlapping eased phases, and lerpOffset moves particles from scattered start points to their
 * targets. The pigeon facet table serves two purposes: drawTourPigeon paints it, and
 * insideUnitPigeon tests candidate points so that particle clouds take the pigeon's shape.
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
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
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
 * A full turn in radians, used to spread items evenly around a circle.
 */
private const val V2_TAU = 6.2831855f
private val V2_PINK = Color(0xFFF2C9C2)
private val V2_GOLD = Color(0xFFE6CB86)
private val V2_GREEN = Color(0xFF9DB487)

/* ── pigeon silhouette: flat facets (x, y pairs) in a 662 × 530 box at (200, 250) ── */
const val PIGEON_W = 662f
/**
 * PIGEON_LEFT/TOP are subtracted from every facet point before scaling, so the box's top-left
 * corner maps to the target box's top-left corner.
 */
const val PIGEON_H = 530f
const val PIGEON_LEFT = 200f
const val PIGEON_TOP = 250f
/**
 * Each entry pairs an ARGB colour, held as a Long and passed to Color(hex) when drawn, with a flat
 * polygon of x, y pairs. Facets are drawn in list order, so later facets cover earlier ones where
 * they overlap.
 */
val PIGEON_FACETS: List<Pair<Long, FloatArray>> = listOf(
    0xFF9DB4D3L to floatArrayOf(
        300f, 250f, 640f, 430f, 520f, 520f),
    0xFFEDE4D3L to floatArrayOf(
        200f, 440f, 560f, 470f, 470f, 640f, 330f, 600f),
    0xFFC9D6E6L to floatArrayOf(
        560f, 470f, 700f, 330f, 760f, 460f, 650f, 640f, 470f, 640f),
    0xFF9DB4D3L to floatArrayOf(
        700f, 330f, 790f, 290f, 760f, 460f),
    0xFFC9A45CL to floatArrayOf(
        790f, 290f, 862f, 336f, 778f, 350f),
    0xFF7F98BCL to floatArrayOf(
        470f, 640f, 650f, 640f, 560f, 760f, 300f, 780f),
)
// eye centre x, y and radius in the same box
val PIGEON_EYE = floatArrayOf(752f, 328f, 13f)

/**
 * Even-odd ray casting: a ray is cast to the left of the point, and the result toggles for every
 * polygon edge it crosses. j trails i by one vertex, so the first edge joins the last vertex back
 * to the first. The division runs only for edges that straddle y, so yj - yi is never zero there.
 */
private fun insidePolygon(x: Float, y: Float, p: FloatArray): Boolean {
    var inside = false
    var j = p.size / 2 - 1
    for (i in 0 until p.size / 2) {
        val xi = p[i * 2]; val yi = p[i * 2 + 1]
        val xj = p[j * 2]; val yj = p[j * 2 + 1]
        // The first test keeps only edges with one end above y and one end at or below it. The
        // second test computes that edge's x at height y and counts a crossing when the point lies
        // to its left.
        if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
            inside = !inside
        }
        j = i
    }
    return inside
}

/** True if unit coords (0..1, 0..1) sit inside the pigeon silhouette. */
fun insideUnitPigeon(x: Float, y: Float): Boolean {
    // Maps unit coordinates into the facet box. For example, (0, 0) becomes (200, 250) and (1, 1)
    // becomes (862, 780). A point counts as inside if any single facet contains it.
    val px = PIGEON_LEFT + x * PIGEON_W
    val py = PIGEON_TOP + y * PIGEON_H
    return PIGEON_FACETS.any { (_, pts) -> insidePolygon(px, py, pts) }
}

/**
 * Draw the pigeon facets into a box. With [mono] every facet is tinted
 * that colour; without it each facet keeps its own colour and the eye
 * is drawn on top.
 */
fun DrawScope.drawTourPigeon(
    left: Float, top: Float, w: Float, h: Float, alpha: Float,
    mono: Color? = null,
) {
    // sx and sy can differ, so the facets stretch to fill any box shape.
    if (alpha <= 0f) return
    val sx = w / PIGEON_W
    val sy = h / PIGEON_H
    PIGEON_FACETS.forEach { (hex, pts) ->
        val path = Path()
        val n = pts.size / 2
        for (i in 0 until n) {
            // Shifts each facet point to the box origin, then scales it. With w = 662 and h = 530
            // the scale is 1 and the pigeon is drawn at its table size.
            val ux = left + (pts[i * 2] - PIGEON_LEFT) * sx
            val uy = top + (pts[i * 2 + 1] - PIGEON_TOP) * sy
            if (i == 0) path.moveTo(ux, uy) else path.lineTo(ux, uy)
        }
        path.close()
        // With mono, the tint's own alpha is multiplied by the requested alpha. Without mono, each
        // facet uses full colour faded by alpha alone.
        drawPath(
            path, (mono ?: Color(hex)).copy(alpha = alpha * (mono?.alpha ?: 1f))
        )
    }
    if (mono == null) {
        // The eye radius scales by the smaller of the two factors, so it stays a circle inside a
        // stretched box.
        drawCircle(
            TOUR_NIGHT.copy(alpha = alpha),
            PIGEON_EYE[2] * minOf(sx, sy),
            Offset(left + (PIGEON_EYE[0] - PIGEON_LEFT) * sx,
                top + (PIGEON_EYE[1] - PIGEON_TOP) * sy),
        )
    }
}

/** Shared slide stage: the art centre in the upper part of the canvas and its base radius. */
private fun DrawScope.v2Stage(): Pair<Offset, Float> =
    Offset(size.width / 2f, size.height * 0.36f) to
        minOf(size.width * 0.36f, size.height * 0.22f)

/**
 * Measures the string on every call and draws it centred on at, using half the measured width and
 * height as the offset.
 */
private fun DrawScope.centeredText(
    text: TextMeasurer, s: String, at: Offset, sizeSp: Float,
    colour: Color, weight: FontWeight = FontWeight.Bold,
) {
    val m = text.measure(s, TextStyle(color = colour, fontSize = sizeSp.sp, fontWeight = weight))
    drawText(m, topLeft = Offset(at.x - m.size.width / 2f, at.y - m.size.height / 2f))
}

/** Smooth 0..1 progress of t within [a, b] (ease-in-out). */
fun tourStep(a: Float, b: Float, t: Float): Float {
    // u is t's fraction of the way through [a, b], clamped to 0..1, then smoothed with 3u² − 2u³.
    // For example, tourStep(0.8, 1.5, 1.15) gives u = 0.5 and returns 0.5. a and b must differ.
    val u = ((t - a) / (b - a)).coerceIn(0f, 1f)
    return u * u * (3f - 2f * u)
}

/* ═════ USERNAME — a phone number morphs into an @ name ═════ */
fun DrawScope.drawUsernameMorph(t: Float, accent: Color, text: TextMeasurer) {
    /* 0.8-1.5  the phone-number field fades out
       0.85+    particles fly from the field onto a ring around the centre
       1.2-2.0  glow and a growing "@"
       1.7-2.3  the username pill slides in underneath */
    val stage = v2Stage()
    // On a 1080 × 1920 canvas, v2Stage gives a centre of (540, 691.2) and r = min(388.8, 422.4) =
    // 388.8.
    val c = stage.first
    val r = stage.second
    // The phone-number field is 1.9r wide and 0.42r tall, and particles start out spread across
    // this rectangle.
    val pw = r * 1.9f
    val ph = r * 0.42f

    // fade reaches 1 at t = 1.5. From then on the whole field block is skipped, not drawn fully
    // transparent.
    val fade = tourStep(0.80f, 1.5f, t)
    if (fade < 1f) {
        val armA = 1f - fade
        drawRoundRect(
            Color.White.copy(alpha = 0.10f * armA),
            Offset(c.x - pw / 2f, c.y - ph / 2f), Size(pw, ph),
            CornerRadius(ph / 2f, ph / 2f),
        )
        drawRoundRect(
            Color.White.copy(alpha = 0.45f * armA),
            Offset(c.x - pw / 2f, c.y - ph / 2f), Size(pw, ph),
            CornerRadius(ph / 2f, ph / 2f),
            style = Stroke(width = 2f),
        )
        // Every part of the field, including this text and the underline below, is multiplied by
        // armA so they all fade together.
        centeredText(
            text, "+1 555 010 0199", c, 18f,
            Color.White.copy(alpha = 0.85f * armA), FontWeight.Medium,
        )
        // underline draws itself across the field
        val lg = tourStep(0.25f, 0.75f, t)
        // The underline grows from t = 0.25 to 0.75 and spans 84% of the field width, starting
        // from the left.
        drawLine(
            V2_PINK.copy(alpha = armA), Offset(c.x - pw * 0.42f, c.y),
            Offset(c.x - pw * 0.42f + pw * 0.84f * lg, c.y),
            strokeWidth = 4f, cap = StrokeCap.Round,
        )
    }
    // sweep drives both the glow behind the centre and the "@", so they appear together between t
    // = 1.2 and 2.0.
    val sweep = tourStep(1.2f, 2.0f, t)
    drawCircle(
        Brush.radialGradient(
            listOf(accent.copy(alpha = 0.35f * sweep), Color.Transparent),
            center = c, radius = r * 1.4f,
        ), radius = r * 1.4f, center = c,
    )
    // particles leave the field and settle on a wobbling ring
    for (i in 0 until 48) {
        // Each particle's start point comes from tourNoise with fixed seeds, scaled to the field's
        // width and height around the centre.
        val from = Offset(
            c.x + (tourNoise(i, 201) - 0.5f) * pw,
            c.y + (tourNoise(i, 202) - 0.5f) * ph,
        )
        // The ring radius wobbles between 0.95r and 1.09r, and each particle's index shifts its
        // phase so the ring ripples.
        val ringR = (sin(t * 2f + i) * 0.07f + 1.02f) * r
        // Particles sit evenly around the ring, and the whole ring turns slowly as t grows.
        val ang = i / 48f * V2_TAU + t * 0.45f
        val to = Offset(c.x + cos(ang) * ringR, c.y + sin(ang) * ringR)
        // Each particle starts its flight at 0.85 plus a noise-based delay and lands 0.9 time
        // units later, so arrivals are staggered.
        val k = tourStep(tourNoise(i, 203) * 0.35f + 0.85f, tourNoise(i, 203) * 0.35f + 1.75f, t)
        // Particles are drawn only once t reaches 0.85. Before that they would sit still on the
        // field.
        if (t >= 0.85f) {
            drawCircle(
                (if (i % 3 == 0) TOUR_VIOLET else accent).copy(alpha = k * 0.6f + 0.35f),
                tourNoise(i, 204) * 1.4f + 1.6f, lerpOffset(from, to, k),
            )
        }
    }
    if (sweep > 0f) {
        // The "@" grows from 0.6 to full size as sweep goes from 0 to 1, scaling around the
        // centre.
        val sc = 0.4f * sweep + 0.6f
        scale(sc, sc, c) {
            centeredText(text, "@", c, 104f, Color.White.copy(alpha = sweep))
        }
    }
    val pill = tourStep(1.7f, 2.3f, t)
    if (pill > 0f) {
        // The pill starts 18 px below its resting place, 1.32r under the centre, and slides up as
        // pill approaches 1.
        val at = Offset(c.x, c.y + r * 1.32f + (1f - pill) * 18f)
        val bw = 1.3f * r
        val bh = 0.32f * r
        drawRoundRect(
            accent.copy(alpha = pill * 0.9f),
            Offset(at.x - bw / 2f, at.y - bh / 2f), Size(bw, bh),
            CornerRadius(bh / 2f, bh / 2f),
        )
        centeredText(text, "@yourname", at, 15f, TOUR_NIGHT.copy(alpha = pill))
    }
}

/* ═════ LOCK — particles gather into a padlock ═════ */
fun DrawScope.drawLockForming(t: Float, accent: Color) {
    /* 0.1-1.5  particles gather onto the lock outline
       1.5-1.8  the shackle drops shut
       1.75-2.5 a ring pulses out from the body
       1.9+     messages pass: readable on the left, scrambled on the right */
    val stage = v2Stage()
    val c = stage.first
    val r = stage.second
    // The lock body is 0.95r wide and 0.78r tall, and its top edge sits 0.15h above the stage
    // centre.
    val w = r * 0.95f
    val h = r * 0.78f
    val left = c.x - w / 2f
    val top = c.y - 0.15f * h
    // The shackle is held 0.28r higher until t = 1.5 and drops to the body top by t = 1.8.
    val drop = (1f - tourStep(1.5f, 1.8f, t)) * r * 0.28f
    val shackleR = w * 0.3f
    val shackle = Offset(c.x, top - drop)
    val form = tourStep(0.1f, 1.5f, t)
    val traffic = tourStep(1.9f, 2.4f, t)
    if (traffic > 0f) {
        for (i in 0 until 7) {
            // Each message moves right at 0.12 canvas widths per time unit and wraps at the right
            // edge. The seven messages are spaced a seventh of the width apart.
            val x = (0.12f * t + i / 7f) % 1f * size.width
            val y = c.y + h * 0.3f + (tourNoise(i, 211) - 0.5f) * r * 1.3f
            // hidden while passing behind the lock
            if (abs(x - c.x) < w * 0.6f) continue
            // Left of the lock a message is a readable bubble with a text line. Right of it the
            // message becomes five violet squares.
            if (x < c.x) {
                drawRoundRect(
                    Color.White.copy(alpha = traffic * 0.75f),
                    Offset(x - 0.17f * r, y - 0.085f * r), Size(0.34f * r, 0.17f * r),
                    CornerRadius(0.085f * r, 0.085f * r),
                )
                drawLine(
                    TOUR_NIGHT.copy(alpha = traffic * 0.6f),
                    Offset(x - r * 0.09f, y), Offset(x + 0.08f * r, y),
                    strokeWidth = r * 0.022f, cap = StrokeCap.Round,
                )
            } else {
                for (j in 0 until 5) {
                    // Adding (6t).toInt() to the noise index gives new jitter six times per time
                    // unit, so the scrambled squares flicker.
                    val jy = y + (tourNoise(i * 7 + j + (6 * t).toInt(), 212) - 0.5f) * r * 0.11f
                    drawRect(
                        TOUR_VIOLET.copy(alpha = traffic * 0.8f),
                        Offset(x - 0.16f * r + j * r * 0.08f, jy - 0.024f * r),
                        Size(0.048f * r, 0.048f * r),
                    )
                }
            }
        }
    }
    // The glow's alpha follows form, so it brightens as the particles gather.
    drawCircle(
        Brush.radialGradient(
            listOf(accent.copy(alpha = form * 0.32f), Color.Transparent),
            center = c, radius = r * 1.5f,
        ), radius = r * 1.5f, center = c,
    )
    // Particles are drawn before the body and shackle, so once solid shapes appear they cover the
    // particles at their targets.
    for (i in 0 until 150) {
        // the first 105 particles walk the body outline, the rest the shackle arc
        val target = if (i < 105) {
            // per is half the body's perimeter. The 105 outline particles spread over distances 0
            // to 2·per, which covers the whole outline once.
            val per = w + h
            val d = i / 105f * 2f * per
            // The four cases walk the outline clockwise: the top edge left to right, the right
            // edge down, the bottom edge right to left, then the left edge up.
            when {
                d < w -> Offset(left + d, top)
                d < per -> Offset(left + w, top + (d - w))
                d < 2f * w + h -> Offset(left + w - (d - w - h), top + h)
                else -> Offset(left, top + h - (d - 2f * w - h))
            }
        } else {
            // The 45 shackle particles take angles from π to 2π. With y pointing down, sin is
            // negative there, so they trace the upper half-arc above the shackle point.
            val a = (i - 105) / 44f * PI.toFloat() + PI.toFloat()
            // The 1.15 vertical stretch matches the drawn arc, whose box height is 2.3 times
            // shackleR.
            Offset(shackle.x + cos(a) * shackleR, shackle.y + sin(a) * shackleR * 1.15f)
        }
        val from = Offset(
            c.x + (tourNoise(i, 213) - 0.5f) * size.width * 1.1f,
            c.y + (tourNoise(i, 214) - 0.5f) * size.height * 0.8f,
        )
        // Each particle's flight starts at a noise-based delay and ends between 0.9 and 1.5. The
        // flicker then multiplies the alpha.
        val k = tourStep(tourNoise(i, 215) * 0.5f, tourNoise(i, 215) * 0.6f + 0.9f, t)
        val flicker = sin(t * 2.4f + i) * 0.4f + 0.6f
        drawCircle(
            (if (i % 6 == 0) TOUR_VIOLET else accent).copy(alpha = (k * 0.6f + 0.3f) * flicker),
            tourNoise(i, 216) * 1.4f + 1.6f, lerpOffset(from, target, k),
        )
    }
    // The body and shackle fade in with form. The keyhole is drawn in the night colour over the
    // body at full form alpha.
    val bodyA = form * 0.85f
    drawRoundRect(
        Color.White.copy(alpha = bodyA), Offset(left, top), Size(w, h),
        CornerRadius(0.14f * w, 0.14f * w),
    )
    val hole = Offset(c.x, top + 0.45f * h)
    drawCircle(TOUR_NIGHT.copy(alpha = form), w * 0.09f, hole)
    drawRect(
        TOUR_NIGHT.copy(alpha = form), Offset(hole.x - 0.03f * w, hole.y),
        Size(0.06f * w, 0.22f * h),
    )
    // A 180° sweep starting at 180° draws the top half of the oval, which is the shackle's hoop.
    drawArc(
        Color.White.copy(alpha = bodyA), 180f, 180f, false,
        Offset(shackle.x - shackleR, shackle.y - 1.15f * shackleR),
        Size(shackleR * 2f, shackleR * 2.3f),
        style = Stroke(w * 0.1f, cap = StrokeCap.Round),
    )
    // The pulse ring is drawn only while click is strictly between 0 and 1. It grows from 0.6r to
    // 1.5r as it fades.
    val click = tourStep(1.75f, 2.5f, t)
    if (click > 0f && click < 1f) {
        drawCircle(
            accent.copy(alpha = (1f - click) * 0.7f), r * (click * 0.9f + 0.6f),
            Offset(c.x, top + h / 2f), style = Stroke(3f),
        )
    }
}

/* ═════ CONTACTS — contacts bounce inside the phone ═════ */
fun DrawScope.drawContactsInside(t: Float, accent: Color) {
    /* Seven contact avatars bounce around inside a phone frame; a wall
       flashes where one touches it. Beside the phone, a struck-through
       list with dots trailing towards it. */
    val stage = v2Stage()
    val c = stage.first
    val r = stage.second
    // The phone frame is 1.15r wide and 2r tall, centred on the stage.
    val w = r * 1.15f;
    val h = r * 2f
    val left = c.x - w / 2f;
    val top = c.y - h / 2f
    drawCircle(
        Brush.radialGradient(
            listOf(accent.copy(alpha = 0.22f), Color.Transparent),
            center = c, radius = r * 1.4f,
        ), radius = r * 1.4f, center = c,
    )
    drawRoundRect(
        Color.White.copy(alpha = 0.07f),
        Offset(left, top), Size(w, h),
        CornerRadius(w * 0.17f, w * 0.17f),
    )
    // Seven colours for seven avatars, indexed by the same i as repeat(7).
    val pal = listOf(accent, TOUR_VIOLET, V2_PINK, V2_GOLD, V2_GREEN, Color.White, accent)
    repeat(7) { i ->
        val rx = tourNoise(i, 221).let { 0.16f + it * 0.08f }
        val ry = tourNoise(i, 223).let { 0.12f + it * 0.07f }
        // Each avatar's speed and start phase come from tourNoise. triangleWave folds the moving
        // value into 0..1, so the avatar bounces back and forth.
        val ox = triangleWave(rx * t + tourNoise(i, 222) * 2f)   // bouncing corridor
        val oy = triangleWave(ry * t + tourNoise(i, 224) * 2f)
        val rad = w * 0.11f
        // The bounce range is inset by the avatar radius plus a margin of 6 px on the sides and 14
        // px on the top and bottom, so avatars stay inside the frame.
        val bx = left + rad + 6f + (w - rad * 2 - 12f) * ox
        val by = top + rad + 14f + (h - rad * 2 - 28f) * oy
        // the wall flashes where an avatar comes close
        val edge = minOf(ox, 1f - ox); val vedge = minOf(oy, 1f - oy)
        // The flash brightens from 0 at a distance of 0.06 to full at the wall. For example, ox =
        // 0.03 gives alpha 0.5 on the left wall.
        if (edge < .06f) drawLine(
            accent.copy(alpha = 1f - edge / .06f),
            Offset(if (ox < .5f) left else left + w, by - rad * 1.8f),
            Offset(if (ox < .5f) left else left + w, by + rad * 1.8f),
            strokeWidth = 7f, cap = StrokeCap.Round
        )
        if (vedge < .06f) drawLine(
            accent.copy(alpha = 1f - vedge / .06f),
            Offset(bx - rad * 1.8f, if (oy < .5f) top else top + h),
            Offset(bx + rad * 1.8f, if (oy < .5f) top else top + h),
            strokeWidth = 7f, cap = StrokeCap.Round
        )
        drawCircle(pal[i].copy(alpha = .9f), rad, Offset(bx, by))
        // A head circle and a shoulder arc in the night colour turn each disc into a contact
        // avatar.
        drawCircle(
            TOUR_NIGHT.copy(alpha = .55f), rad * .36f,
            Offset(bx, by - rad * .18f)
        )
        drawArc(
            TOUR_NIGHT.copy(alpha = .55f), 200f, 140f, false,
            Offset(bx - rad * .6f, by + rad * .15f), Size(rad * 1.2f, rad * .9f),
            style = Stroke(rad * .18f)
        )
    }

    // the phone frame and its notch
    drawRoundRect(
        accent.copy(alpha = .95f), Offset(left, top), Size(w, h),
        CornerRadius(w * .17f, w * .17f), style = Stroke(3.5f),
    )
    // The notch is a 5 px bar, 0.3w wide, just under the frame's top edge.
    drawRoundRect(
        accent.copy(alpha = .95f), Offset(c.x - w * .15f, top + 7f), Size(w * .3f, 5f),
        CornerRadius(3f),
    )

    // a struck-through list beside the phone
    val badge = Offset(c.x + r, c.y - 0.85f * r)
    val bs = r * 0.34f
    repeat(3) { i ->
        drawRoundRect(
            Color.White.copy(alpha = 0.22f),
            Offset(badge.x - bs / 2f, badge.y - 0.45f * bs + i * bs * 0.32f),
            Size(bs, 0.24f * bs), CornerRadius(3f), style = Stroke(2f),
        )
    }
    // The cross extends 0.6 of the list size to each side of the list centre.
    val cross = 0.6f * bs
    drawLine(
        V2_PINK.copy(alpha = 0.9f), Offset(badge.x - cross, badge.y - cross),
        Offset(badge.x + cross, badge.y + cross), strokeWidth = 3.5f, cap = StrokeCap.Round,
    )
    // Five dots lie at fractions 0.06, 0.26, 0.46, 0.66 and 0.86 of the way from the phone's right
    // edge to the list.
    repeat(5) { i ->
        val p = lerpOffset(
            Offset(left + w + 6f, c.y - r * 0.3f),
            Offset(badge.x - cross, badge.y + 0.4f * bs),
            i / 5f + 0.06f,
        )
        drawCircle(Color.White.copy(alpha = 0.18f), 2f, p)
    }
}

/** One mesh-link pulse: a bright dot riding a→b. */
fun DrawScope.drawMeshPulse(t: Float, a: Offset, b: Offset, k: Int, colour: Color) {
    // u runs from 0 to 1 every 1/0.45 ≈ 2.2 time units. k shifts the phase by 0.17 so pulses on
    // different links are out of step.
    val u = ((t * 0.45f + k * 0.17f) % 1f)
    val p = lerpOffset(a, b, u)
    drawCircle(colour.copy(alpha = .35f), 6f, p)
    drawCircle(Color.White.copy(alpha = .9f), 2.4f, p)
}

/* ═════ NO ADS — ads fly at the pigeon and burst ═════ */
fun DrawScope.drawNoAdsArt(t: Float, accent: Color, text: TextMeasurer) {
    val stage = v2Stage()
    val c = stage.first
    val r = stage.second
    val pw = r * 1.55f;
    // ph keeps the facet box's 662:530 aspect ratio, so the pigeon is not stretched.
    val ph = pw * 530f / 662f
    val left = c.x - pw / 2f;
    val top = c.y - ph / 2f
    val bd = tourStep(0.0f, 1.4f, t)   // particles gather into the pigeon
    drawCircle(
        Brush.radialGradient(
            listOf(accent.copy(alpha = 0.3f), Color.Transparent),
            center = c, radius = r * 1.6f,
        ), radius = r * 1.6f, center = c,
    )
    var placed = 0
    var trial = 0
    // Rejection sampling: candidates outside the silhouette are skipped. The loop stops after 220
    // hits or 2000 tries, whichever comes first, so fewer particles may appear.
    while (placed < 220 && trial < 2000) {
        val ux = tourNoise(trial, 231); val uy = tourNoise(trial, 232)
        trial++
        if (!insideUnitPigeon(ux, uy)) continue
        placed++
        val home = Offset(left + ux * pw, top + uy * ph)
        // trial has already been incremented at this point, so the start-point seeds use the index
        // after the one that was tested. The same happens on every frame.
        val sx = c.x + (tourNoise(trial, 233) - .5f) * size.width
        val sy = c.y + (tourNoise(trial, 234) - .5f) * size.height * .7f
        val pos = lerpOffset(Offset(sx, sy), home, bd)
        val twinkle = .55f + .45f * sin((t * 2.2f + trial * .7f))
        // Particles dim to 30% of their alpha as they settle, while the solid pigeon fades in over
        // them from t = 0.9 to 1.6.
        drawCircle(
            (if (trial % 5 == 0) TOUR_VIOLET else accent)
                .copy(alpha = (.3f + twinkle * .6f) * (1f - bd * 0.7f)),
            1.2f + tourNoise(trial, 235) * 1.4f, pos,
        )
    }
    drawTourPigeon(left, top, pw, ph, tourStep(.9f, 1.6f, t))
    // ── six ads and trackers close in, then burst at the pigeon's edge.
    val R = r * 1.05f
    repeat(6) { i ->
        val u = ((t + i * 3.4f / 6f) % 3.4f) / 3.4f     // staggered feeds
        val ang = tourNoise(i, 236) * V2_TAU
        val rad = 2.6f * r
        // During the first 70% of its cycle an item moves in from 2.6r to R. For example, u = 0.35
        // gives rr = 2.6r − 1.55r × 0.5 = 1.825r.
        val rr = rad - (rad - R) * (u / .7f).coerceAtMost(1f)
        // The vertical offset is squashed to 85%, so items approach along an ellipse.
        val pos = Offset(c.x + cos(ang) * rr, c.y + sin(ang) * rr * .85f)
        if (u < .7f) {
            // Items fade in over the first 15% of their cycle, up to 0.9 alpha.
            val a = (u / .15f).coerceAtMost(1f) * .9f
            if (i % 2 == 0) {
                drawRoundRect(
                    V2_GOLD.copy(alpha = a), Offset(pos.x - r * .15f, pos.y - .09f * r),
                    Size(.3f * r, .18f * r), CornerRadius(.04f * r),
                )
                centeredText(text, "AD", pos, 12f, TOUR_NIGHT.copy(alpha = a))
            } else {   // a "tracker"
                drawOval(
                    Color.White.copy(alpha = a), Offset(pos.x - r * .14f, pos.y - r * .08f),
                    Size(.28f * r, .16f * r), style = Stroke(.02f * r)
                )
                drawCircle(V2_PINK.copy(alpha = a), .045f * r, pos)
            }
        } else {
            // burst: eight dots spread out and fade
            val u = ((u - .7f) / .3f)
            repeat(8) {
                drawCircle(
                    accent.copy(alpha = .8f * (1f - u)), .018f * r,
                    Offset(pos.x + cos(it / 8f * V2_TAU) * u * r * .22f, pos.y + sin(it / 8f * V2_TAU) * u * r * .22f)
                )
            }
        }
    }
}

/* ═════ HOP — a message hops from phone to phone ═════ */
fun DrawScope.drawHopArt(t: Float, accent: Color) {
    // An envelope arcs across three phones under a struck-through cloud;
    // a green tick flashes once it lands on the last one.
    val stage = v2Stage()
    val c = stage.first
    val r = stage.second
    // The middle phone sits 0.4r higher than the two outer phones, so each hop arcs up and over.
    val spread = r * 0.95f
    val drop = 0.45f * r
    val nudge = r * 0.05f
    val nodes = listOf(
        Offset(c.x - spread, c.y + drop),
        Offset(c.x, c.y + nudge),
        Offset(c.x + spread, c.y + drop),
    )
    val pw = r * 0.36f
    val ph = 0.64f * r
    // The cloud sits spread above the centre and is made of three circles with a pink stroke
    // across them.
    val cloud = Offset(c.x, c.y - spread)
    drawCircle(
        Color.White.copy(alpha = 0.18f), 0.16f * r,
        Offset(cloud.x - r * 0.14f, cloud.y + r * 0.03f),
    )
    // eh is the size of the cloud's middle circle and also the envelope's height.
    val eh = r * 0.2f
    drawCircle(
        Color.White.copy(alpha = 0.18f), eh,
        Offset(cloud.x + nudge, cloud.y - 0.04f * r),
    )
    drawCircle(
        Color.White.copy(alpha = 0.18f), r * 0.14f,
        Offset(cloud.x + 0.22f * r, cloud.y + nudge),
    )
    drawLine(
        V2_PINK, Offset(cloud.x - r * 0.35f, cloud.y - 0.25f * r),
        Offset(cloud.x + 0.42f * r, cloud.y + 0.28f * r),
        strokeWidth = 4f, cap = StrokeCap.Round,
    )
    // The scene repeats every 3.6 time units. cycle is the position within the repeat, from 0 to
    // 1.
    val cycle = t % 3.6f / 3.6f

    // quadratic Bézier from a to b with the control point lifted above both
    fun arc(a: Offset, b: Offset, u: Float): Offset {
        // The control point sits midway between the ends and 0.55r above the higher one. At u =
        // 0.5 the result is 0.25a + 0.5ctrl + 0.25b.
        val ctrl = Offset((a.x + b.x) / 2f, minOf(a.y, b.y) - r * 0.55f)
        val m = 1f - u
        val m2 = m * m
        val k = 2f * m * u
        val u2 = u * u
        return Offset(a.x * m2 + ctrl.x * k + b.x * u2, m2 * a.y + k * ctrl.y + u2 * b.y)
    }

    nodes.forEachIndexed { i, p ->
        for (k in 0 until 2) {
            // Two rings per phone, half a cycle apart, grow from 0.6pw to 2pw while fading. Each
            // phone's i offsets its phase.
            val u = (t * 0.6f + i * 0.33f + k * 0.5f) % 1f
            drawCircle(
                accent.copy(alpha = (1f - u) * 0.35f), (u * 1.4f + 0.6f) * pw, p,
                style = Stroke(2f),
            )
        }
        // Each phone is filled with the night colour before its outline, so ripples and the cloud
        // behind it are hidden.
        drawRoundRect(
            TOUR_NIGHT, Offset(p.x - pw / 2f, p.y - ph / 2f), Size(pw, ph),
            CornerRadius(pw * 0.2f, pw * 0.2f),
        )
        drawRoundRect(
            accent.copy(alpha = 0.9f), Offset(p.x - pw / 2f, p.y - ph / 2f), Size(pw, ph),
            CornerRadius(pw * 0.2f, pw * 0.2f), style = Stroke(3f),
        )
    }
    // the envelope travels during the first 80% of the cycle, one hop per half
    val travel = (cycle / 0.8f).coerceAtMost(1f)
    // travel below 0.5 is the first hop, and the rest is the second. For example, cycle = 0.5
    // gives travel 0.625, so seg = 1 and u = 0.25.
    val seg = if (travel < 0.5f) 0 else 1
    val u = (if (travel < 0.5f) travel else travel - 0.5f) * 2f
    val from = nodes[seg]
    val to = nodes[seg + 1]
    // Eight trail dots lag behind the envelope by 0.03 each, fading with distance. Clamping at 0
    // bunches them at the start of a hop.
    for (k in 1 until 9) {
        drawCircle(
            TOUR_VIOLET.copy(alpha = (1f - k / 8f) * 0.5f), 3f,
            arc(from, to, (u - k * 0.03f).coerceAtLeast(0f)),
        )
    }
    // After the 80% mark the envelope rests just above the last phone, instead of following the
    // arc.
    val env = if (cycle < 0.8f) arc(from, to, u) else nodes[2] - Offset(0f, ph * 0.05f)
    val ew = 0.3f * r
    drawRoundRect(
        Color.White, Offset(env.x - ew / 2f, env.y - eh / 2f), Size(ew, eh),
        CornerRadius(4f, 4f),
    )
    // The flap is a V from the top corners to just below the envelope's centre, with a seal dot
    // under its point.
    val flap = Path().apply {
        moveTo(env.x - ew / 2f, env.y - eh / 2f)
        lineTo(env.x, env.y + 0.1f * eh)
        lineTo(env.x + ew / 2f, env.y - eh / 2f)
    }
    drawPath(flap, TOUR_NIGHT, style = Stroke(2f))
    drawCircle(accent, eh * 0.18f, Offset(env.x, env.y + 0.12f * eh))
    // The tick fades in from cycle 0.8 to 0.9 and out from 0.95 to 1.0, so it shows only while the
    // envelope rests.
    val done = tourStep(0.8f, 0.9f, cycle) * (1f - tourStep(0.95f, 1.0f, cycle))
    if (done > 0f) {
        // The tick sits just beyond the top-right corner of the last phone.
        val tick = nodes[2] + Offset(pw * 0.55f, -ph * 0.55f)
        drawCircle(V2_GREEN.copy(alpha = done), 0.13f * r, tick)
        val mark = Path().apply {
            moveTo(tick.x - 0.06f * r, tick.y)
            lineTo(tick.x - 0.01f * r, tick.y + nudge)
            lineTo(tick.x + 0.07f * r, tick.y - nudge)
        }
        drawPath(
            mark, Color.White.copy(alpha = done),
            style = Stroke(r * 0.03f, cap = StrokeCap.Round),
        )
    }
}

/* ═════ COIN — spinning coin ═════ */
fun DrawScope.drawCoinArt(t: Float, accent: Color) {
    val stage = v2Stage()
    val c = stage.first
    val r = stage.second
    drawCircle(
        Brush.radialGradient(
            listOf(V2_GOLD.copy(alpha = 0.25f), Color.Transparent),
            center = c, radius = r * 1.5f,
        ), radius = r * 1.5f, center = c,
    )
    // three tilted rings of dots orbiting the coin
    repeat(3) { ring ->
        val tilt = PI.toFloat() * ring / 3f
        repeat(14) { i ->
            val a = i / 14f * V2_TAU + t * (.6f + ring * .15f)
            // Each ring is an ellipse 1.15r wide and 0.38r tall before rotation. Dots are
            // brightest where sin(a) is near 1.
            val ox = cos(a) * r * 1.15f; val oy = sin(a) * r * .38f
            // rotate ring orientation by tilt
            val px = c.x + ox * cos(tilt) - oy * sin(tilt)
            val py = c.y + ox * sin(tilt) + oy * cos(tilt)
            drawCircle(
                (if (ring == 1) TOUR_VIOLET else accent)
                    .copy(alpha = .35f + (.5f + .5f * sin(a)) * .55f),
                .022f * r, Offset(px, py),
            )
        }
    }
    // the coin narrows as it spins
    val spin = cos(t * 1.4f); val w = r * .62f * abs(spin).coerceAtLeast(.08f)
    // The gradient runs over the coin's fixed height, so the shading does not change as the coin
    // narrows.
    drawOval(
        Brush.verticalGradient(
            listOf(V2_GOLD, Color(0xFF8A6A2C)),
            startY = c.y - r * .62f, endY = c.y + r * .62f,
        ),
        Offset(c.x - w, c.y - r * .62f), Size(w * 2, r * 1.24f),
    )
    drawOval(
        Color.White.copy(alpha = 0.5f),
        Offset(c.x - w, c.y - r * .62f), Size(w * 2, r * 1.24f),
        style = Stroke(2f),
    )
    // pigeon engraving while the coin faces us
    if (abs(spin) > 0.35f) {
        val ew = w * 1.3f
        // The engraving's width follows the coin's width, but its height stays fixed, so it
        // narrows with the coin.
        val eh = r * .62f * 1.3f * 530f / 662f
        // The engraving's alpha is |spin| multiplied by the tint's 0.55. Below |spin| = 0.35 it is
        // hidden.
        drawTourPigeon(
            c.x - ew / 2f, c.y - eh / 2f, ew, eh,
            abs(spin), TOUR_NIGHT.copy(alpha = .55f)
        )
    }
}

/* ═════ COMPARE — the pigeon assembles from particles ═════ */
fun DrawScope.drawCompareArt(t: Float, accent: Color) {
    // This slide uses its own smaller stage, at 15% of the height, instead of v2Stage.
    val c = Offset(size.width / 2f, size.height * 0.15f)
    val r = minOf(size.width * .16f, size.height * .09f)
    val pw = r * 1.9f;
    val ph = pw * 530f / 662f
    val left = c.x - pw / 2f;
    val top = c.y - ph / 2f
    val bd = tourStep(0.0f, 1.2f, t)   // particles gather into the pigeon
    drawCircle(
        Brush.radialGradient(
            listOf(accent.copy(alpha = 0.35f), Color.Transparent),
            center = c, radius = r * 2f,
        ), radius = r * 2f, center = c,
    )
    var placed = 0
    var trial = 0
    // The same rejection sampling as the no-ads slide, capped at 160 particles or 1500 tries, with
    // its own seeds.
    while (placed < 160 && trial < 1500) {
        val ux = tourNoise(trial, 241); val uy = tourNoise(trial, 242)
        trial++
        if (!insideUnitPigeon(ux, uy)) continue
        placed++
        val home = Offset(left + ux * pw, top + uy * ph)
        val sx = c.x + (tourNoise(trial, 243) - .5f) * size.width
        val sy = c.y + tourNoise(trial, 244) * size.height * .5f
        val pos = lerpOffset(Offset(sx, sy), home, bd)
        val twinkle = .55f + .45f * sin((t * 2.2f + trial * .7f))
        drawCircle(
            (if (trial % 5 == 0) TOUR_VIOLET else accent)
                .copy(alpha = (.3f + twinkle * .6f) * (1f - bd * 0.7f)),
            1.0f + tourNoise(trial, 245) * 1.2f, pos,
        )
    }
    // The pigeon fades in from t = 0.7 to 1.4, while the particles finish gathering at 1.2.
    drawTourPigeon(left, top, pw, ph, tourStep(0.7f, 1.4f, t))
}

/* ═════ SPARKLE — a chat fills with sparkles ═════ */
fun DrawScope.drawSparkleInside(t: Float, accent: Color) {
    // Produces the same centre and radius as v2Stage, destructured on the next line.
    val c = v2Stage().run { first to second }.let {
        val (ct, r) = it
        Offset(ct.x, ct.y) to r
    }
    val (center, r) = c
    val w = r * 1.2f;
    val h = r * 1.9f
    val left = center.x - w / 2f;
    val top = center.y - h / 2f
    drawRoundRect(
        Color.White.copy(alpha = 0.07f), Offset(left, top), Size(w, h),
        CornerRadius(w * 0.17f, w * 0.17f),
    )
    // Clipping keeps the text lines and sparkles inside the chat window. The frame is drawn after
    // the clip ends, so it lies on top.
    clipRect(left, top, left + w, top + h) {
        // text lines fill in row by row, repeating every 3.2s
        val rise = t / 3.2f % 1f
        repeat(5) { row ->
            val len = (5f * rise - row).coerceIn(0f, 1f) * w * (tourNoise(row, 251) * .3f + .5f)
            drawLine(
                Color.White.copy(alpha = 0.8f),
                Offset(left + w * .14f, top + h * .3f + row * h * .11f),
                Offset(left + w * .14f + len,
                    top + h * .3f + row * h * .11f),
                strokeWidth = 6f, cap = StrokeCap.Round,
            )
        }
        // sparkles drifting inside the window
        repeat(7) { i ->
            val px = center.x + cos(i * 1.3f + t * .5f) * w * .38f
            val py = center.y + sin(i * 1.7f + t * .4f) * h * .4f
            // pulse moves between 0.05 and 0.09, so the arm length moves between 0.1r and 0.18r.
            val pulse = .05f + .04f * (.5f + .5f * sin(t * 3f + i))
            val arm = pulse * r * 2f
            // four-point star
            val path = Path().apply {
                moveTo(px, py - arm)
                // Each curve bends toward the centre, so the four arms curve inward into a concave
                // star.
                quadraticBezierTo(px, py, px + arm, py)
                quadraticBezierTo(px, py, px, py + arm)
                quadraticBezierTo(px, py, px - arm, py)
                quadraticBezierTo(px, py, px, py - arm)
                close()
            }
            drawPath(path, if (i % 2 == 0) V2_PINK else accent)
        }
    }
    // frame, then a struck-through cloud at the top right
    drawRoundRect(
        accent.copy(alpha = 0.95f), Offset(left, top), Size(w, h),
        CornerRadius(w * 0.17f, w * 0.17f), style = Stroke(3.5f),
    )
    // The second cloud sits up and to the right of the window, built like the hop slide's cloud
    // but smaller.
    val light = Offset(center.x + r * .95f, center.y - r * .95f)
    drawCircle(Color.White.copy(alpha = 0.18f), r * .14f, Offset(light.x - r * .12f, light.y + r * .02f))
    drawCircle(Color.White.copy(alpha = 0.18f), r * .18f, Offset(light.x + r * .05f, light.y - r * .04f))
    drawLine(V2_PINK, Offset(light.x - r * .3f, light.y - r * .22f),
        Offset(light.x + r * .32f, light.y + r * .22f), strokeWidth = 3.5f, cap = StrokeCap.Round)
}

/**
 * Interpolates linearly from a to b. u is not clamped, so values outside 0..1 go past the ends.
 */
private fun lerpOffset(a: Offset, b: Offset, u: Float) =
    Offset(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u)

private fun triangleWave(u: Float): Float {
    // The double modulo maps any u, including negative values, into [0, 2). Folding then gives
    // 0..1..0. For example, −0.5 → 1.5 → 0.5, and 2.3 → 0.3.
    val m = ((u % 2f) + 2f) % 2f
    return if (m < 1f) m else 2f - m
}
