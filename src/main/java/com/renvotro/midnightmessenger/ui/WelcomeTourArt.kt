/*
 * Paints the animated illustrations for a welcome tour. One time State drives a Canvas that always
 * paints a shared night backdrop first, then one slide drawing chosen by a string.
 * rememberTourTime produces seconds from frame callbacks, or a fixed value under reduced motion.
 * TourArt reads that State only inside draw lambdas, so a new frame only triggers a redraw. Every
 * slide calls stage() for a common centre and radius, so the art scales with the canvas, and
 * tourNoise gives repeatable per-index values so stars, particles and bar heights stay put between
 * frames. The globe slide instead places a live NetworkCoreSphere box and a landmark canvas over
 * the backdrop.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.signal.GlobeCell
import com.renvotro.midnightmessenger.signal.GlobeLink
import com.renvotro.midnightmessenger.signal.NetworkCoreSphere

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/** Stage time shown when reduced motion is on. */
const val STILL_FRAME = 2.4f

/**
 * One full turn in radians; turns fractions in 0..1 into angles and wave phases.
 */
private const val TAU = 6.2831855f

/** Scale of the live globe's box over the stage radius × 1.15. */
const val TOUR_GLOBE_BOX = 2.5f

/**
 * Built from 0..255 integer channels with default full alpha, unlike the ARGB hex literals below.
 */
val TOUR_CYAN = Color(232, 211, 164)
val TOUR_VIOLET = Color(217, 138, 128)
val TOUR_NIGHT = Color(0xFF101A2A)
private val TOUR_PINK = Color(0xFFF2C9C2)
private val TOUR_GOLD = Color(0xFFE6CB86)

/** One clock for the whole stage, in seconds since the first frame;
 *  fixed at [STILL_FRAME] when reduced motion is on. Restarts when
 *  [key] changes. The canvas reads this State inside the draw block,
 *  so frames cost no recomposition. */
@Composable
fun rememberTourTime(reduced: Boolean, key: Any?): State<Float> {
    // Keyed on key, so a new key starts a fresh clock. The initial value already honours reduced,
    // so the first frame is right before the effect runs.
    val t = remember(key) {
        mutableFloatStateOf(if (reduced) STILL_FRAME else 0f)
    }
    // Also keyed on reduced, so toggling it cancels any running frame loop and restarts with the
    // new mode.
    LaunchedEffect(key, reduced) {
        // Reduced motion pins the clock and returns without a frame loop, so the State never
        // changes again and the canvas is not redrawn every frame.
        if (reduced) {
            t.floatValue = STILL_FRAME
            return@LaunchedEffect
        }
        // The first frame's timestamp becomes the origin, so time starts at zero rather than at
        // the system clock. For example, origin 5.0e9 ns and now 6.5e9 ns gives 1.5 s.
        val origin = withFrameNanos { it }
        // Each withFrameNanos suspends until the next frame, so there is one write per frame. The
        // loop ends only when the effect is cancelled by a key change or by leaving composition.
        while (true) {
            withFrameNanos { now ->
                t.floatValue = (now - origin) / 1_000_000_000f
            }
        }
    }
    // Returns the State itself rather than its value. Callers must read .value inside draw code to
    // avoid recomposing on every frame.
    return t
}

/** Shared backdrop: deep-night gradient with a slow-drifting aurora and
 *  a starfield — so every slide shares one world. */
fun DrawScope.tourBackdrop(t: Float, accent: Color) {
    // The gradient covers the whole draw area and is painted before everything else, so all later
    // layers sit on top of it.
    drawRect(
        Brush.verticalGradient(
            listOf(Color(0xFF1B2B45), TOUR_NIGHT, Color(0xFF0A0E15)),
        ),
    )
    val w = size.width
    val h = size.height
    // Aurora waves — three translucent bands drifting at different
    // speeds.
    for (band in 0 until 3) {
        val path = Path()
        // Band bases are stacked at 18%, 27% and 36% of the height.
        val baseY = h * (0.18f + 0.09f * band)
        val amp = h * 0.05f
        // Phase drift in radians per second; wl sets the number of wavelengths across the width.
        // Band 0 has 1.1 wavelengths and band 2 has 1.7.
        val speed = 0.25f + 0.07f * band
        val wl = 1.1f + 0.3f * band
        path.moveTo(0f, baseY)
        var x = 0f
        // The w > 0 guard stops an endless loop on a zero-width canvas, where the step w/24 would
        // be zero. The +1 keeps the last sample at x ≈ w despite float drift, giving about 25
        // samples.
        while (x <= w + 1f && w > 0f) {
            // Adding the band index to the phase keeps the three bands out of step.
            val y = baseY + sin((x / w) * TAU * wl + t * speed + band) * amp
            path.lineTo(x, y)
            x += w / 24f
        }
        // Dropping to baseY + 0.22h and back closes a filled ribbon under the wavy top edge.
        path.lineTo(w, baseY + h * 0.22f)
        path.lineTo(0f, baseY + h * 0.22f)
        path.close()
        // The middle band is always violet; the other two take the slide's accent colour.
        val tint = if (band == 1) TOUR_VIOLET else accent
        // The fade runs from the highest crest to the ribbon's bottom, so each band dissolves
        // downward.
        drawPath(
            path,
            Brush.verticalGradient(
                listOf(tint.copy(alpha = 0.16f), Color.Transparent),
                startY = baseY - amp,
                endY = baseY + h * 0.22f,
            ),
        )
    }
    // Starfield — 90 fixed twinkling stars.
    repeat(90) { i ->
        val sx = tourNoise(i, 1) * w
        // Salts 1 to 5 give independent values for the same star index. Positions ignore t, so the
        // stars never move, only twinkle.
        val sy = tourNoise(i, 2) * h
        // Radius ranges from 0.6 to 2.1 px.
        val r = 0.6f + tourNoise(i, 3) * 1.5f
        // Twinkle stays in 0.35..1. Each star has its own speed of 0.8 to 2.8 rad/s and a phase
        // offset i, so stars do not pulse together.
        val twinkle = 0.35f + 0.65f * (0.5f + 0.5f * sin(t * (0.8f + 2f * tourNoise(i, 4)) + i))
        // Alpha ranges from 0.18 to 0.68, so some stars stay dim even at their peak.
        drawCircle(
            Color.White.copy(alpha = 0.18f + 0.5f * twinkle * tourNoise(i, 5)),
            r,
            Offset(sx, sy),
        )
    }
}

/** Shared shield silhouette with a pointed bottom. */
fun tourShieldPath(
    left: Float,
    top: Float,
    w: Float,
    h: Float,
): Path = Path().apply {
    // Every point is a fraction of w and h offset by left/top, using the same fractions
    // insideUnitShield tests against. The outline runs from the top point at 0.02 to shoulders at
    // 0.17, straight sides at 0.08 and 0.92 down to 0.48, then two cubics meeting at the bottom
    // point at 0.99.
    moveTo(left + 0.5f * w, top + 0.02f * h)
    lineTo(left + 0.92f * w, top + 0.17f * h)
    lineTo(left + 0.92f * w, top + 0.48f * h)
    cubicTo(
        left + 0.92f * w, top + 0.74f * h,
        left + 0.73f * w, top + 0.90f * h,
        left + 0.5f * w, top + 0.99f * h,
    )
    cubicTo(
        left + 0.27f * w, top + 0.90f * h,
        left + 0.08f * w, top + 0.74f * h,
        left + 0.08f * w, top + 0.48f * h,
    )
    lineTo(left + 0.08f * w, top + 0.17f * h)
    close()
}

/** Point-in-shield test in the unit box (for sampling the particles). */
fun insideUnitShield(x: Float, y: Float): Boolean {
    // Anything above the top point or below the bottom point is outside.
    if (y < 0.02f || y > 0.99f) return false
    val flatBottom: Float = when {
        // The half-width grows linearly from 0 at y = 0.02 to 0.42 at y = 0.17, following the
        // shoulder lines. At y = 0.095 it is 0.21.
        y < 0.17f -> (y - 0.02f) * 0.42f / 0.15f // widening top slopes
        y < 0.48f -> 0.42f // straight sides
        else -> {
            // lower flank: elliptical taper down to the point
            val c = 0.48f
            // The cubic flanks are approximated by a quarter ellipse. y = 0.48 gives 0.42 and y =
            // 0.99 gives 0. At y = 0.735, v = 0.75 and the half-width is about 0.364. max keeps
            // sqrt from a tiny negative.
            val v = 1f - ((y - c) / 0.51f) * ((y - c) / 0.51f)
            0.42f * sqrt(max(0f, v))
        }
    }
    // The test is symmetric about the centre line x = 0.5.
    return abs(x - 0.5f) <= flatBottom
}

/** The art stage: every slide's illustration is drawn on one Canvas over
 *  the shared backdrop, driven by [rememberTourTime] so it answers to
 *  reduced motion. The "globe" slide instead overlays the live
 *  [NetworkCoreSphere], fed the [TourGlobe.LOFTS] seed, with the loft
 *  landmarks drawn above it. */
@Composable
fun TourArt(
    art: String,
    accent: Color,
    reduced: Boolean,
    key: Any?,
    modifier: Modifier = Modifier,
) {
    val t = rememberTourTime(reduced, key)
    val measurer = rememberTextMeasurer()
    // The empty clearAndSetSemantics block hides the decorative art from accessibility services.
    // BoxWithConstraints supplies maxWidth and maxHeight for placing the globe overlay.
    BoxWithConstraints(modifier.clearAndSetSemantics { }) {
        Canvas(Modifier.fillMaxSize()) {
            // The backdrop is painted before the slide. t.value is read here inside the draw
            // lambda, so frame ticks invalidate drawing only.
            tourBackdrop(t.value, accent)
            // Any unrecognised art string falls through to the shield drawing.
            when (art) {
                "keys" -> drawKeysArt(t.value, accent)
                "coin" -> drawCoinArt(t.value, accent)
                "sphere" -> drawSphereArt(t.value, accent, measurer)
                "noads" -> drawNoAdsArt(t.value, accent, measurer)
                "sparkle" -> drawSparkleInside(t.value, accent)
                "lock" -> drawLockForming(t.value, accent)
                "cards" -> drawCardsArt(t.value, accent)
                "hello" -> drawHelloArt(t.value, accent, measurer)
                "hop" -> drawHopArt(t.value, accent)
                "cloud" -> drawCloudArt(t.value, accent)
                "cherami" -> drawCherAmiArt(t.value, measurer)
                "bell" -> drawBellArt(t.value)
                // The globe is the live overlay below; only the backdrop
                // is painted here.
                "globe" -> Unit
                "waves" -> drawWavesArt(t.value, accent)
                "timer" -> drawTimerArt(t.value, accent)
                "constellation" -> drawConstellationArt(t.value, accent, measurer)
                "wrapped" -> drawWrappedArt(t.value, accent)
                "battery" -> drawBatteryArt(t.value, accent, measurer)
                "sky" -> drawSkyArt(t.value)
                "contacts" -> drawContactsInside(t.value, accent)
                "status" -> drawStatusArt(t.value)
                "invite" -> drawInviteArt(t.value)
                "keepsake" -> drawKeepsakeArt(t.value)
                "textsize" -> drawTextSizeArt(t.value, measurer)
                "username" -> drawUsernameMorph(t.value, accent, measurer)
                "stickers" -> drawStickersArt(t.value, measurer)
                "compare" -> drawCompareArt(t.value, accent)
                "cell" -> drawCellArt(t.value, accent)
                else -> drawShieldArt(t.value, accent)
            }
        }
        // The globe slide: the live network globe in a square box centred
        // on the stage centre (width/2, height·0.36), sized from the stage
        // radius × 1.15 × [TOUR_GLOBE_BOX].
        if (art == "globe") {
            // This mirrors stage() in dp: r = min(0.36·width, 0.22·height), then × 1.15 ×
            // TOUR_GLOBE_BOX. For 400×800 dp, min(144, 176) = 144 gives a box of 414 dp.
            val globe = (minOf(maxWidth.value * 0.36f, maxHeight.value * 0.22f) * 1.15f * TOUR_GLOBE_BOX).dp
            // This is the same centre as stage(). Both are fractions of the size, so the box lines
            // up with the canvas stage at any density.
            val cx = maxWidth.value / 2f
            val cy = maxHeight.value * 0.36f
            // Offsetting by half the box size centres it on (cx, cy).
            Box(
                modifier = Modifier
                    .offset(
                        x = (cx - globe.value / 2f).dp,
                        y = (cy - globe.value / 2f).dp,
                    )
                    .size(globe),
                contentAlignment = Alignment.TopStart,
            ) {
                TourLiveGlobe(reduced, Modifier.fillMaxSize())
            }
            // The loft landmarks, drawn above the live globe.
            Canvas(Modifier.fillMaxSize()) { drawLoftsOverGlobe(t.value) }
        }
    }
}

/** The live [NetworkCoreSphere], fed the [TourGlobe.LOFTS] seed and no
 *  links. Tapping a dot does nothing on the slide. */
@Composable
private fun TourLiveGlobe(still: Boolean, modifier: Modifier) {
    // There are no remember keys, so the cells are built once for as long as this composable stays
    // in composition.
    val cells = remember {
        TourGlobe.LOFTS.map {
            // Each loft supplies its id, home, online, lat and lon; the remaining arguments are
            // the same fixed values for every cell.
            GlobeCell(it.id, "", it.home, it.online, it.lat, it.lon, true, null)
        }
    }
    // No links and a no-op onSelect, so the globe shows only the seeded dots.
    NetworkCoreSphere(
        cells = cells,
        links = emptyList<GlobeLink>(),
        selectedId = null,
        onSelect = { },
        modifier = modifier,
        tourMode = true,
        showLabels = false,
        nightMode = false,
        reducedMotion = still,
    )
}

/**
 * Common anchor for every slide. The centre sits at half the width and 36% of the height, and the
 * radius is the smaller of 36% width and 22% height, so the art fits tall and wide canvases. At
 * 1080×2000, r = min(388.8, 440) = 388.8.
 */
private fun DrawScope.stage(): Pair<Offset, Float> {
    val center = Offset(size.width / 2f, size.height * 0.36f)
    val r = minOf(size.width * 0.36f, size.height * 0.22f)
    return Pair(center, r)
}

/** Dust converges into a shield while a lock fades in at its heart. */
fun DrawScope.drawShieldArt(t: Float, accent: Color) {
    val (c, r) = stage()
    val w2 = r * 1.5f
    val h2 = r * 1.8f
    val left = c.x - w2 / 2f
    val top = c.y - h2 / 2f
    // Breathing scale between 0.97 and 1.03 at 1.6 rad/s, applied to particle offsets from the
    // centre.
    val the = sin(t * 1.6f) * 0.03f + 1f
    // Ambient glow under the lock.
    drawCircle(
        Brush.radialGradient(
            listOf(accent.copy(alpha = 0.35f), Color.Transparent),
            center = c,
            radius = h2,
        ),
        radius = h2,
        center = c,
    )
    // Scattered particles converge into the shield over 1.8 s while the
    // outline and the lock fade in; the whole mark breathes gently.
    val dur = 1.8f
    // Progress over 1.8 s is clamped, then eased with p = 1 − (1 − u)²; u = 0.5 gives p = 0.75. At
    // STILL_FRAME (2.4 s) u is 1, so reduced motion shows the finished shield.
    val u = (t / dur).coerceIn(0f, 1f)
    val p = 1f - (1f - u) * (1f - u) // easeOutQuad
    val lockA = p
    var placed = 0
    var j = 0
    // Rejection sampling: candidate unit points are tested until 340 fall inside the shield,
    // capped at 3000 tries. The noise is deterministic, so every frame picks the same particles.
    while (placed < 340 && j < 3000) {
        val tx = tourNoise(j, 11)
        val ty = tourNoise(j, 12)
        // j advances before the spawn and style lookups, so those use the next index. The result
        // is still fixed per particle across frames.
        j++
        if (!insideUnitShield(tx, ty)) continue
        placed++
        // Spawn cloud around the stage centre, then converge on the shield.
        val sx = c.x + (tourNoise(j, 13) - 0.5f) * size.width * 1.2f
        val sy = c.y + (tourNoise(j, 14) - 0.5f) * size.height * 0.9f
        val tgtX = left + tx * w2
        val tgtY = top + ty * h2
        // Moves from spawn to target by p, then scales the offset from the centre by the breathing
        // factor.
        val px = c.x + (sx + (tgtX - sx) * p - c.x) * the
        val py = c.y + (sy + (tgtY - sy) * p - c.y) * the
        // Gentle twinkle.
        val twinkle = sin(t * 2.2f + j * 0.7f) * 0.45f + 0.55f
        drawCircle(
            (if (j % 5 == 0) TOUR_VIOLET else accent)
                .copy(alpha = twinkle * 0.6f + 0.35f),
            1.2f + tourNoise(j, 15) * 1.6f,
            Offset(px, py),
        )
    }
    // Outline the shield as it resolves.
    drawPath(tourShieldPath(left, top, w2, h2), Color.White.copy(alpha = lockA * 0.55f),
        style = Stroke(width = 2.2f, cap = StrokeCap.Round))
    // The lock body is 0.26 of the shield width and 0.8 as tall as it is wide, with its top just
    // above the stage centre.
    val bodyW = w2 * 0.26f
    val bodyH = bodyW * 0.8f
    val bodyLeft = c.x - bodyW / 2f
    val bodyTop = c.y - bodyH * 0.1f
    // An upper half arc (start 180°, sweep 180°) above the body forms the shackle.
    drawArc(
        Color.White.copy(alpha = lockA * 0.9f), 180f, 180f, false,
        Offset(bodyLeft + bodyW * 0.18f, bodyTop - bodyH * 0.55f), Size(bodyW * 0.64f, bodyH * 0.9f),
        style = Stroke(width = bodyW * 0.12f),
    )
    drawRoundRect(
        Color.White.copy(alpha = lockA * 0.9f),
        Offset(bodyLeft, bodyTop),
        Size(bodyW, bodyH), CornerRadius(bodyW * 0.15f),
    )
    // A night-coloured dot punches the keyhole and fades in with the lock.
    drawCircle(TOUR_NIGHT.copy(alpha = lockA), bodyW * 0.1f,
        Offset(c.x, bodyTop + bodyH * 0.45f))
}

/** Two rows of keys light up one by one, then a check mark lands on the blob below. */
private fun DrawScope.drawKeysArt(t: Float, accent: Color) {
    val (c, r) = stage()
    val keyW = r * 0.3f
    val gap = r * 0.08f
    // Six keys plus five gaps; the row is centred on the stage.
    val rowW = keyW * 6 + gap * 5
    // fallT cycles through 0..1.4 every 3.5 s, and this drives both the key lighting and the blob.
    val fallT = (t * 0.4f) % 1.4f
    for (row in 0 until 2) {
        val ry = c.y - r * 0.55f + row * (keyW * 1.25f)
        for (col in 0 until 6) {
            val kx = c.x - rowW / 2f + col * (keyW + gap)
            // Column col lights once fallT·6 > col. Column 0 lights as soon as fallT > 0 and
            // column 5 once fallT > 5/6. Both rows light together.
            val landed = fallT * 6f > col
            drawRoundRect(
                if (landed) accent.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.14f),
                Offset(kx, ry),
                Size(keyW, keyW * 0.9f),
                CornerRadius(6f),
            )
            // Ridges on each key.
            for (ridge in 0 until 3) {
                // Ridge heights depend on column and ridge only, so both rows share them; each is
                // 0.2 to 0.7 key widths.
                val ridgeH = keyW * (0.5f * tourNoise(col * 3 + ridge, 21) + 0.2f)
                drawRect(
                    (if (landed) TOUR_NIGHT else Color.White).copy(alpha = 0.7f),
                    Offset(kx + keyW * (ridge * 0.25f + 0.18f), ry + keyW * 0.75f - ridgeH),
                    Size(keyW * 0.12f, ridgeH),
                )
            }
        }
    }
    // The blob brightens once every key has lit.
    val blobT = ((fallT - 1.0f) / 0.2f).coerceIn(0f, 1f)
    val blobY = c.y + r * 0.85f
    // Alpha ranges from 0.25 to 0.85 as blobT rises.
    drawCircle(Color(0xFF9DB487).copy(alpha = 0.25f + 0.6f * blobT), r * 0.28f, Offset(c.x, blobY))
    // A check mark on the blob.
    drawPath(
        Path().apply {
            moveTo(c.x - r * 0.12f, blobY)
            lineTo(c.x - r * 0.02f, blobY + r * 0.1f)
            lineTo(c.x + r * 0.14f, blobY - r * 0.1f)
        },
        Color.White.copy(alpha = blobT),
        style = Stroke(width = r * 0.05f, cap = StrokeCap.Round),
    )
}

/** A countdown ring drains while a hand sweeps; three notes dissolve in turn. */
private fun DrawScope.drawTimerArt(t: Float, accent: Color) {
    val (c, r) = stage()
    val cycle = 4f
    // One cycle lasts 4 s.
    val phase = (t / cycle) % 1f
    // The ring drains over the cycle.
    drawCircle(Color.White.copy(alpha = 0.10f), r, c, style = Stroke(r * 0.1f))
    // The arc starts at the top (−90°) and sweeps the remaining fraction; phase 0.25 leaves 270°.
    drawArc(
        accent, -90f, 360f * (1f - phase), false,
        Offset(c.x - r, c.y - r), Size(r * 2f, r * 2f),
        style = Stroke(r * 0.1f, cap = StrokeCap.Round),
    )
    // A clock hand sweeping the drain.
    val hand = 360f * phase
    // The hand is drawn pointing up and rotated by the drained angle, so it tracks the edge of the
    // drain.
    rotate(-hand, c) {
        drawLine(Color.White, c, Offset(c.x, c.y - r * 0.6f), 4f, StrokeCap.Round)
    }
    drawCircle(Color.White, 6f, c)
    // Three notes fade out one after another, shedding sparks.
    for (n in 0 until 3) {
        // Note n fades during its own third of the cycle; note 1 fades while phase runs from 1/3
        // to 2/3.
        val flip = phase * 3f - n
        val arrive = flip.coerceIn(0f, 1f)
        // Even notes sit at c.x − 1.5r and odd notes at c.x + 0.8r, stacked 0.55r apart.
        val sx = c.x + (if (n % 2 == 0) -1f else 1f) * r * 1.15f - r * 0.35f
        val sy = c.y - r * 0.6f + n * r * 0.55f
        val lit = flip.coerceIn(0f, 1f)
        drawRoundRect(
            Color.White.copy(alpha = 0.75f * (1f - lit)),
            Offset(sx, sy), Size(r * 0.7f, r * 0.28f),
            CornerRadius(r * 0.14f),
        )
        for (s in 0 until 8) {
            val fx = sx + tourNoise(n * 8 + s, 31) * r * 0.7f +
                (tourNoise(s, 32) - 0.5f) * arrive * r * 0.5f
            val fy = sy - arrive * r * 0.5f * tourNoise(s, 33)
            // arrive·(1 − arrive) is zero at both ends of a fade and peaks at alpha 0.175 midway.
            drawCircle(accent.copy(alpha = arrive * 0.7f * (1f - arrive)), 2f, Offset(fx, fy))
        }
    }
}

/** Three cards fan in the hand; the middle one reveals a pixel face. */
private fun DrawScope.drawCardsArt(t: Float, accent: Color) {
    val (c, r) = stage()
    val cardW = r * 0.95f
    val cardH = r * 1.6f
    // sway oscillates between 0 and 1, driving both the fan angle and the spread.
    val sway = sin(t * 0.8f) * 0.5f + 0.5f
    val colors = listOf(TOUR_VIOLET, accent, TOUR_PINK)
    for (i in 0 until 3) { // the hand, fanned
        // Cards 0, 1 and 2 get −1, 0 and +1 times 8° to 14°. They turn about a pivot one card
        // height below the centre, like a fanned hand.
        val angle = (i - 1) * (8f + sway * 6f)
        val pivot = Offset(c.x, c.y + cardH)
        rotate(angle, pivot) {
            val ox = c.x - cardW / 2f + (i - 1) * r * 0.25f * sway
            val oy = c.y - cardH / 2f
            drawRoundRect(
                Brush.verticalGradient(
                    listOf(colors[i].copy(alpha = 0.9f), TOUR_NIGHT),
                    oy, oy + cardH,
                ),
                Offset(ox, oy),
                Size(cardW, cardH),
                CornerRadius(r * 0.12f),
            )
            // Ticks along the card's top edge, more lit on each card.
            repeat(3) { k ->
                drawRoundRect(Color.White.copy(alpha = if (k <= i) 0.9f else 0.3f),
                    Offset(ox + cardW * 0.08f + k * cardW * 0.29f, oy + cardH * 0.04f),
                    Size(cardW * 0.25f, 3f), CornerRadius(2f))
            }
            // The revealed card shows a pixel face.
            if (i == 1) {
                val face = Offset(ox + cardW / 2f, oy + cardH * 0.42f)
                drawCircle(Color(0xFFF2C9A0), cardW * 0.2f, face)
                // A 5×5 grid over half the card width. Each cell is 0.5 px oversized so no seams
                // show between cells.
                val px = cardW * 0.5f / 5f
                val reveal = (sin(t * 1.1f) * 0.5f + 0.5f).coerceIn(0f, 1f)
                for (fx in 0 until 5) for (fy in 0 until 5) {
                    // Cell shade ranges from 0.4 to 0.9, fixed per cell.
                    val n = tourNoise(fx * 7 + fy, 41) * 0.5f + 0.4f
                    drawRect(
                        Color(0.3f + n * 0.55f, 0.3f + n * 0.5f, 0.3f + n * 0.6f,
                            alpha = reveal * 0.95f),
                        Offset(face.x - cardW * 0.25f + fx * px, face.y - cardW * 0.25f + fy * px),
                        Size(px + 0.5f, px + 0.5f),
                    )
                }
            }
        }
    }
}

/** A locked cloud above a phone, with data rising toward it. */
private fun DrawScope.drawCloudArt(t: Float, accent: Color) {
    val (c, r) = stage()
    val cloud = Offset(c.x, c.y - r * 0.35f)
    // The cloud: three overlapping ovals.
    val path = Path().apply {
        // All three ovals go into one path, so a single gradient spans the whole cloud.
        addOval(Rect(cloud.x - r * 0.9f, cloud.y - r * 0.15f, cloud.x - r * 0.1f, cloud.y + r * 0.5f))
        addOval(Rect(cloud.x - r * 0.5f, cloud.y - r * 0.55f, cloud.x + r * 0.4f, cloud.y + r * 0.35f))
        addOval(Rect(cloud.x, cloud.y - r * 0.25f, cloud.x + r * 0.9f, cloud.y + r * 0.5f))
    }
    drawPath(
        path,
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.9f), accent.copy(alpha = 0.6f)),
            cloud.y - r * 0.55f, cloud.y + r * 0.5f,
        ),
    )
    // A lock on the cloud.
    val lockW = r * 0.34f
    val lockX = cloud.x - lockW / 2f
    val lockY = cloud.y - lockW * 0.05f
    // The lock is drawn in the night colour so it reads as a cut-out on the pale cloud.
    drawArc(TOUR_NIGHT, 180f, 180f, false,
        Offset(lockX + lockW * 0.18f, lockY - lockW * 0.45f),
        Size(lockW * 0.64f, lockW * 0.8f), style = Stroke(lockW * 0.12f))
    drawRoundRect(TOUR_NIGHT,
        Offset(lockX, lockY),
        Size(lockW, lockW * 0.7f), CornerRadius(lockW * 0.12f))
    // The phone below.
    val phone = Offset(c.x, c.y + r * 1.0f)
    drawRoundRect(accent.copy(alpha = 0.9f),
        Offset(phone.x - r * 0.2f, phone.y - r * 0.32f), Size(r * 0.4f, r * 0.64f),
        CornerRadius(8f), style = Stroke(3f))
    // Dots rising from the phone toward the cloud.
    for (k in 0 until 6) {
        // Six dots are staggered by a sixth of a 2 s cycle; each rises 0.55r above the phone while
        // fading.
        val u = (t * 0.5f + k / 6f) % 1f
        drawCircle(TOUR_VIOLET.copy(alpha = (1f - u) * 0.9f), 3.5f,
            Offset(phone.x, phone.y - r * 0.38f - u * r * 0.55f))
    }
}

/**
 * Draws a violet glow, a gradient disc with a bold J, an orbit of twinkling dots and a rocking
 * emoji. Text is measured on every draw.
 */
private fun DrawScope.drawHelloArt(t: Float, accent: Color, measurer: TextMeasurer) {
    val (c, r) = stage()
    drawCircle(Brush.radialGradient(listOf(TOUR_VIOLET.copy(alpha = 0.5f), Color.Transparent),
        center = c, radius = r * 1.2f), r * 1.2f, c)
    // The J monogram on a gradient disc.
    drawCircle(
        Brush.linearGradient(listOf(accent, TOUR_VIOLET),
            Offset(c.x - r, c.y - r), Offset(c.x + r, c.y + r)),
        r * 0.62f, c,
    )
    val j = measurer.measure("J", TextStyle(color = Color.White, fontSize = ArtText.size(54f),
        fontWeight = FontWeight.Bold))
    drawText(j, topLeft = Offset(c.x - j.size.width / 2f, c.y - j.size.height / 2f))
    // An orbit of tiny stars.
    repeat(12) { i ->
        val big = sin(t * 2f + i) * 0.5f + 0.5f
        // The orbit turns backwards at 0.3 rad/s while each dot pulses on its own phase.
        val ang = (i / 12f) * TAU + t * -0.3f
        drawCircle(Color.White.copy(alpha = big), 2.5f,
            Offset(c.x + cos(ang) * r * 0.85f, c.y + sin(ang) * r * 0.85f))
    }
    // A waving hand.
    val waveX = c.x + r * 0.7f
    val waveY = c.y - r * 0.75f
    // Rocks ±18° at 5 rad/s. The pivot sits below the emoji's centre, so it swings from its base.
    val lift = sin(t * 5f) * 18f
    val wave = measurer.measure("👋", TextStyle(fontSize = ArtText.size(40f)))
    rotate(lift, Offset(waveX, waveY + wave.size.height * 0.4f)) {
        drawText(wave, topLeft = Offset(waveX - wave.size.width / 2f, waveY - wave.size.height / 2f))
    }
}

/** Bars grow into a chart, then burst into confetti. */
private fun DrawScope.drawWrappedArt(t: Float, accent: Color) {
    val (c, r) = stage()
    // A 5 s loop: bars grow in the first half and confetti bursts in the second.
    val loop = 5f
    val phase = (t / loop) % 1f
    val grow = (phase / 0.5f).coerceIn(0f, 1f)
    val barW = r * 0.22f
    val base = c.y + r * 0.7f
    // Bars step 1.5 widths apart, starting 5.25 widths left of the centre.
    val left = c.x - barW * 7 * 0.75f
    for (i in 0 until 7) {
        // Heights are 0.4r to 1.5r, fixed per bar and scaled by grow.
        val barH = (tourNoise(i, 81) * 1.1f + 0.4f) * r * grow
        drawRoundRect(
            Brush.verticalGradient(
                listOf(if (i == 4) TOUR_PINK else accent, TOUR_VIOLET.copy(alpha = 0.6f)),
                base - barH, base,
            ),
            Offset(left + i * barW * 1.5f, base - barH),
            Size(barW, barH), CornerRadius(barW * 0.3f),
        )
    }
    // Confetti burst in the second half of the loop.
    val burst = ((phase - 0.5f) / 0.5f).coerceIn(0f, 1f)
    // No confetti is drawn during the growth half.
    if (burst > 0f) {
        repeat(60) { i ->
            val a = tourNoise(i, 82) * TAU
            val rad = (tourNoise(i, 83) * 1.4f + 0.6f) * r * burst
            // Pieces fly outward radially while burst² adds a growing downward drop, so the fall
            // speeds up late in the burst.
            val p = Offset(c.x + cos(a) * rad, c.y - r * 0.4f + sin(a) * rad + burst * burst * r * 0.8f)
            val tint = listOf(accent, TOUR_VIOLET, TOUR_PINK, TOUR_GOLD)[i % 4]
            // Each piece spins at 200°/s from its own starting angle of 37°·i.
            rotate(i * 37f + t * 200f, p) {
                drawRect(tint.copy(alpha = 1f - burst * 0.7f),
                    Offset(p.x - 4f, p.y - 2f), Size(8f, 4f))
            }
        }
    }
}

/** Rings ripple out from a moon while a sound wave plays below. */
private fun DrawScope.drawWavesArt(t: Float, accent: Color) {
    val (c, r) = stage()
    for (i in 0 until 4) {
        // Four rings are staggered by a quarter period (about 2.2 s). Each grows from 0.3r to 1.4r
        // while fading out.
        val phase = (t * 0.45f + i / 4f) % 1f
        drawCircle(
            (if (i % 2 == 0) accent else TOUR_VIOLET).copy(alpha = (1f - phase) * 0.6f),
            r * (phase * 1.1f + 0.3f),
            c,
            style = Stroke(3f),
        )
    }
    // A crescent at the centre.
    drawCircle(Color.White, r * 0.22f, c)
    // A slightly smaller night disc, offset up and right, cuts the white disc into a crescent.
    drawCircle(TOUR_NIGHT, r * 0.2f, Offset(c.x + r * 0.09f, c.y - r * 0.05f))
    // The sound wave, tapered at both ends.
    val path = Path()
    val baseY = c.y + r * 1.25f
    var x = size.width * 0.12f
    path.moveTo(x, baseY)
    while (x < size.width * 0.88f) {
        // u runs from 0 to 1 across the middle 76% of the width. The envelope sin(πu) is zero at
        // both ends and 1 at u = 0.5.
        val u = (x - size.width * 0.12f) / (size.width * 0.76f)
        val envelope = sin(PI.toFloat() * u)
        // Spans 40 rad across the width and scrolls at 6 rad/s. The amplitude breathes between 0.2
        // and 1.0 of 0.18r.
        path.lineTo(x, sin(u * 40f + t * 6f) * r * 0.18f * envelope * (sin(t * 1.3f) * 0.4f + 0.6f) + baseY)
        x += 3f
    }
    drawPath(path, accent, style = Stroke(3f, cap = StrokeCap.Round))
}

/** Dawn bands, a crescent moon and a small constellation. */
private fun DrawScope.drawSkyArt(t: Float) {
    val (c, r) = stage()
    // Three drifting sky bands.
    for (band in 0 until 3) {
        val path = Path()
        val by = c.y + r * (0.2f + 0.18f * band)
        path.moveTo(0f, by)
        var x = 0f
        // As in the backdrop, the width guard prevents an endless loop with a zero step.
        while (x <= size.width + 1f && size.width > 0f) {
            val y = by + sin((x / size.width) * TAU * 1.6f + t * 0.5f + band) * r * 0.18f
            path.lineTo(x, y)
            x += size.width / 30f
        }
        drawPath(path,
            (listOf(Color(0xFF9DB487), TOUR_CYAN, TOUR_VIOLET)[band]).copy(alpha = 0.45f),
            style = Stroke(r * 0.12f, cap = StrokeCap.Round))
    }
    // A crescent moon with its glow.
    val sun = Offset(c.x + r * 0.6f, c.y - r * 0.55f)
    drawCircle(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.35f), Color.Transparent),
        sun, r * 0.7f), r * 0.7f, sun)
    drawCircle(Color(0xFFF4F1E1), r * 0.32f, sun)
    drawCircle(Color(0xFF1B2B45), r * 0.30f, Offset(sun.x + r * 0.13f, sun.y - r * 0.06f))
    // Stars sketching a constellation.
    val stars = List(7) { i -> Offset(c.x - r * 1.1f + i * r * 0.28f,
        c.y - r * 0.9f + tourNoise(i, 71) * r * 0.7f) }
    stars.forEachIndexed { i, star ->
        if (i > 0) drawLine(Color.White.copy(alpha = 0.3f), stars[i - 1], star, 1.2f)
        drawCircle(Color.White.copy(alpha = 0.6f + 0.4f * sin(t * 2f + i)), 3f, star)
    }
}

private fun DrawScope.drawSphereArt(t: Float, accent: Color, measurer: TextMeasurer) {
    val (c, r) = stage()
    // Fibonacci sphere: 380 rotating points, depth-lit.
    val points = 380
    // The golden angle π(3 − √5), about 2.4 rad, which spreads successive points evenly around the
    // sphere.
    val golden = (Math.PI * (3 - sqrt(5.0))).toFloat()
    val rot = t * 0.35f
    for (i in 0 until points) {
        // y steps evenly from near 1 to near −1 at half-step offsets; rad is the slice radius at
        // that height. rot spins every point about the vertical axis.
        val y = 1f - 2f * (i + 0.5f) / points
        val rad = sqrt(1f - y * y)
        val th = golden * i + rot
        val x = cos(th.toDouble()).toFloat() * rad
        val z = sin(th.toDouble()).toFloat() * rad
        // Points with z < −0.2 are skipped, so only a thin sliver of the back half shows.
        if (z < -0.2f) continue // skip most of the back hemisphere
        // Depth from 0 to 1 drives alpha from 0.15 to 0.9 and radius from 1 to 2.6 px, so nearer
        // points look brighter and larger.
        val depth = (z + 1f) / 2f
        val violet = i % 6 == 0
        drawCircle(
            (if (violet) TOUR_VIOLET else accent).copy(alpha = 0.15f + 0.75f * depth),
            1f + 1.6f * depth,
            Offset(c.x + x * r, c.y - y * r),
        )
    }
    // Concentric rings pulsing outward.
    repeat(3) { ring ->
        val phase = (t * 0.5f + ring / 3f) % 1f
        drawCircle(
            accent.copy(alpha = (1f - phase) * 0.4f),
            r * (1.05f + phase * 0.6f),
            c,
            style = Stroke(2f),
        )
    }
    // Symbols orbiting below the sphere.
    val glyphs = listOf("◆", "●", "▲", "■")
    glyphs.forEachIndexed { i, g ->
        val ang = (i / 4f) * TAU + t * 0.4f
        val gx = c.x + cos(ang.toDouble()).toFloat() * r * 1.35f
        // The glyph orbit is squashed to 0.55 vertically and centred 0.95r below the stage centre.
        val gy = c.y + sin(ang.toDouble()).toFloat() * r * 1.35f * 0.55f + r * 0.95f
        val layout = measurer.measure(g, TextStyle(color = Color.White.copy(alpha = 0.9f),
            fontSize = ArtText.size(18f)))
        drawText(layout, topLeft = Offset(gx - layout.size.width / 2f, gy - layout.size.height / 2f))
    }
}

/** A ring of nine stars feeding the AI hub at the centre. */
private fun DrawScope.drawConstellationArt(t: Float, accent: Color, measurer: TextMeasurer) {
    val (c, r) = stage()
    val stars = 9
    val positions = List(stars) { i ->
        val ang = (i / stars.toFloat()) * TAU + 0.3f + sin(t * 0.5f + i) * 0.05f
        val rad = r * (0.75f + tourNoise(i, 51) * 0.35f)
        // The x spread is stretched by 1.25, making the ring an ellipse.
        Offset(c.x + cos(ang.toDouble()).toFloat() * rad * 1.25f,
            c.y + sin(ang.toDouble()).toFloat() * rad)
    }
    // Lines from each star to the hub and to its neighbour; a spark
    // travels inward along each spoke.
    positions.forEachIndexed { i, p ->
        drawLine(accent.copy(alpha = 0.25f), p, c, 1.5f)
        // The modulo links the last star back to the first, closing the ring.
        drawLine(accent.copy(alpha = 0.18f), p, positions[(i + 1) % positions.size], 1.2f)
        // The spark's fraction along the spoke: 0 at the star, 1 at the hub. Each spark repeats
        // every 3.3 s, staggered per star.
        val draw = ((t * 0.3f + i / stars.toFloat()) % 1f)
        drawCircle(TOUR_VIOLET.copy(alpha = 0.8f * (1f - draw)), 3f,
            Offset(p.x + (c.x - p.x) * draw, p.y + (c.y - p.y) * draw))
        drawCircle(Color.White.copy(alpha = 0.85f), 5f + 3f * tourNoise(i, 52), p)
        drawCircle(accent.copy(alpha = 0.3f), 11f, p, style = Stroke(1.5f))
    }
    // The hub: the AI token glows at the center.
    val pulse = 1f + sin(t * 2f) * 0.06f
    drawCircle(Brush.radialGradient(listOf(TOUR_VIOLET.copy(alpha = 0.6f), Color.Transparent),
        center = c, radius = r * 0.6f), r * 0.6f, c)
    drawCircle(TOUR_VIOLET, r * 0.24f * pulse, c)
    val aiLabel = measurer.measure("AI",
        TextStyle(color = Color.White, fontSize = ArtText.size(16f), fontWeight = FontWeight.Bold))
    drawText(aiLabel, topLeft = Offset(c.x - aiLabel.size.width / 2f, c.y - aiLabel.size.height / 2f))
}

private fun DrawScope.drawBatteryArt(t: Float, accent: Color, measurer: TextMeasurer) {
    val (c, r) = stage()
    val bw = r * 1.4f
    val bh = r * 0.7f
    val bx = c.x - bw / 2f + r * 0.35f
    val by = c.y - bh / 2f
    // drain cycles 0..1 roughly every 5.6 s.
    val drain = (t * 0.18f) % 1f
    // Battery shell.
    drawRoundRect(Color.White.copy(alpha = 0.8f), Offset(bx, by), Size(bw, bh),
        CornerRadius(12f), style = Stroke(4f))
    drawRoundRect(Color.White.copy(alpha = 0.8f), Offset(bx + bw, by + bh * 0.3f),
        Size(10f, bh * 0.4f), CornerRadius(3f))
    // Charge fill rising, then holding full.
    val fillW = (bw - 16f) * (if (drain < 0.85f) drain / 0.85f else 1f)
    drawRoundRect(
        Brush.horizontalGradient(listOf(TOUR_VIOLET, accent), bx, bx + bw),
        Offset(bx + 8f, by + 8f), Size(fillW, bh - 16f), CornerRadius(8f),
    )
    // A gold coin marked NIGHT.
    val haloC = Offset(c.x - r * 1.05f, c.y)
    drawCircle(Brush.radialGradient(listOf(TOUR_GOLD, Color(0xFF8A6A2C)), center = haloC,
        radius = r * 0.32f), r * 0.32f, haloC)
    val label = measurer.measure("NIGHT",
        TextStyle(color = TOUR_NIGHT, fontSize = ArtText.size(9f), fontWeight = FontWeight.Bold))
    drawText(label, topLeft = Offset(haloC.x - label.size.width / 2f, haloC.y - label.size.height / 2f))
    // Dust motes flowing from the coin into the battery.
    repeat(14) { i ->
        val u = (t * 0.5f + i / 14f) % 1f
        // Motes travel from just past the coin to the battery's left edge, bobbing on a sine and
        // fading as they go.
        val mx = haloC.x + r * 0.3f + (bx - haloC.x) * u
        val my = haloC.y + sin(u * TAU + i) * r * 0.15f
        drawCircle(accent.copy(alpha = 0.8f * (1f - u)), 2.5f, Offset(mx, my))
    }
    val dust = measurer.measure("DUST", TextStyle(color = Color.White,
        fontSize = ArtText.size(13f), fontWeight = FontWeight.Bold))
    drawText(dust, topLeft = Offset(bx + bw / 2f - dust.size.width / 2f, by + bh + 10f))
}

private fun DrawScope.drawCellArt(t: Float, accent: Color) {
    val (c, r) = stage()
    val w2 = r * 1.7f
    val h2 = r * 1.05f
    val left = c.x - w2 / 2f
    // The frame is raised 0.1r so the base line beneath stays near the stage centre.
    val top = c.y - h2 / 2f - r * 0.1f
    // The cell: a frame with a pulsing hex at its centre.
    drawRoundRect(Color.White.copy(alpha = 0.06f), Offset(left, top), Size(w2, h2), CornerRadius(10f))
    drawRoundRect(Color.White.copy(alpha = 0.6f), Offset(left, top), Size(w2, h2), CornerRadius(10f), style = Stroke(3f))
    // A base line under the frame.
    drawLine(Color.White.copy(alpha = 0.6f), Offset(c.x - w2 * 0.62f, c.y + h2 / 2f + r * 0.05f),
        Offset(c.x + w2 * 0.62f, c.y + h2 / 2f + r * 0.05f), 6f, StrokeCap.Round)
    val exit = Offset(c.x, c.y - r * 0.1f)
    val pulse = 1f + sin(t * 2.2f) * 0.08f
    drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = 0.5f), Color.Transparent),
        center = exit, radius = r * 0.6f), r * 0.6f, exit)
    // The outer hex pulses ±8% and the fixed inner night hex turns it into a ring.
    drawPath(hexPath(exit, r * 0.28f * pulse), accent)
    drawPath(hexPath(exit, r * 0.16f), TOUR_NIGHT)
    // Messages sliding back and forth across the cell.
    repeat(4) { i ->
        val u = (t * 0.4f + i / 4f) % 1f
        // Even messages move from 0.9·w2 left of the centre to the centre; odd ones move from the
        // centre to 0.9·w2 right. Both travel rightward.
        val fx = if (i % 2 == 0) c.x - w2 * 0.9f + u * w2 * 0.9f else c.x + u * w2 * 0.9f
        val fy = exit.y + if (i % 2 == 0) -r * 0.05f else r * 0.05f
        // Even messages brighten as they near the centre and odd ones dim as they leave it.
        val ally = if (i % 2 == 0) u else 1f - u
        drawRoundRect(Color.White.copy(alpha = 0.3f + 0.6f * ally), Offset(fx - 9f, fy - 6f),
            Size(18f, 12f), CornerRadius(2f))
    }
}

/** Deterministic hash noise in 0..1 for an index and a salt. */
fun tourNoise(i: Int, salt: Int): Float {
    // Int multiplication wraps on overflow, and the mixing relies on that. ushr shifts in zeros,
    // so the sign bit does not smear.
    var h = i * 374761393 + salt * 668265263
    h = (h xor (h ushr 13)) * 1274126177
    // The low 24 bits divided by 0xFFFF FF give a value in 0..1 inclusive. The same (i, salt) pair
    // always gives the same value.
    return ((h xor (h ushr 16)) and 0xFFFFFF) / 16777215f
}
