package com.renvotro.midnightmessenger.widgets

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.renvotro.midnightmessenger.signal.SkyMath
import com.renvotro.midnightmessenger.signal.SkyStar
import com.renvotro.midnightmessenger.ui.CarrierAvatarSpec
import com.renvotro.midnightmessenger.ui.LoftColors
import com.renvotro.midnightmessenger.ui.drawCarrierAvatar
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

/**
 * Bitmaps for the home-screen widgets, drawn with a [DrawScope] on an
 * offscreen canvas at the widget's pixel size.
 *
 * All functions return a bitmap the caller owns.
 */
object HomeWidgetArt {

    // Palette shared by the widget art.
    private val night = Color(0xFF121110)
    private val deep = Color(0xFF1C1A17)
    private val indigo = Color(0xFF1F3A5F)
    private val glow = Color(0xFFC9A45C)
    private val ice = Color(0xFFEDE4D3)
    private val live = Color(0xFF8FA67A)

    private fun cardColors(light: Boolean) =
        if (light) listOf(Color(0xFFFFFFFF), Color(0xFFF7F6F3), Color(0xFFECEAE5))
        else listOf(night, deep, Color(0xFF27241F))

    /** Draw on a bitmap of [w]x[h] px (each clamped to 8..1400). Density is 1, so the scope works in pixels. */
    private fun draw(w: Int, h: Int, block: DrawScope.() -> Unit): Bitmap {
        // Each side is clamped to 8..1400 px, so a zero or oversized request still yields a
        // bitmap; 2000x0 becomes 1400x8.
        val widthPx = w.coerceIn(8, 1400)
        val heightPx = h.coerceIn(8, 1400)
        val image = ImageBitmap(widthPx, heightPx)
        val scope = CanvasDrawScope()
        // With density 1, dp and px are equal, so every length below is in pixels.
        val density = Density(1f)
        val layout = LayoutDirection.Ltr
        scope.draw(density, layout, Canvas(image), Size(widthPx.toFloat(), heightPx.toFloat()), block)
        return image.asAndroidBitmap()
    }

    /**
     * The clip covers the whole scope, with the same radius on all four corners.
     */
    private fun DrawScope.roundedClip(radius: Float, block: DrawScope.() -> Unit) {
        val path = Path().apply {
            addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(radius)))
        }
        clipPath(path) { block() }
    }

    // ---- background card -------------------------------------------------

    /** Backdrop card: a diagonal gradient, a faint sprinkling of stars and
     *  an accent glow, clipped to a rounded rect of [radius] px. */
    fun card(width: Int, height: Int, radius: Float, light: Boolean, seed: Int, stars: Int = 40): Bitmap =
        draw(width, height) {
            roundedClip(radius) {
                drawRect(
                    brush = Brush.linearGradient(
                        cardColors(light),
                        start = Offset.Zero,
                        end = Offset(size.width, size.height),
                    ),
                )
                val field = SkyMath.stars(seed, stars)
                // At .55 the backdrop stars stay fainter than the .9 used for the sky in tonight.
                drawStars(field, light, alphaScale = 0.55f)
                // An accent bloom off-centre, near the top-right corner.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(glow.copy(alpha = if (light) .20f else .28f), Color.Transparent),
                        center = Offset(size.width * .92f, size.height * .05f),
                        radius = size.minDimension * .9f,
                    ),
                    radius = size.minDimension * .9f,
                    center = Offset(size.width * .92f, size.height * .05f),
                )
            }
        }

    /** Star dots from [SkyMath.stars]; stars with y beyond [maxY] are skipped. */
    private fun DrawScope.drawStars(
        field: List<SkyStar>,
        light: Boolean,
        alphaScale: Float,
        maxY: Float = 1f,
    ) {
        // Star radii are scaled to a 300 px reference: at a min dimension of 600 each radius
        // doubles.
        val s = size.minDimension / 300f
        val color = if (light) indigo else ice
        for (star in field) {
            // Star coordinates are fractions of the size, so the default maxY of 1 skips only
            // stars below the bottom edge.
            if (star.y > maxY) continue
            drawCircle(
                color = color.copy(alpha = (star.glow * alphaScale).coerceIn(0f, 1f)),
                radius = star.size * s,
                center = Offset(star.x * size.width, star.y * size.height),
            )
        }
    }

    // ---- tonight ---------------------------------------------------------

    /**
     * The sky for [seed]: linked stars, a horizon haze and the moon in its
     * phase at [now]. [moonCenter] is given as a fraction of the bitmap size;
     * when null the moon sits near the top-right corner.
     */
    fun tonight(
        width: Int,
        height: Int,
        radius: Float,
        light: Boolean,
        seed: Int,
        now: Long,
        moonCenter: Offset? = null,
    ): Bitmap = draw(width, height) {
        roundedClip(radius) {
            // Sky gradient, top to bottom.
            val top = if (light) Color(0xFF1A2E50) else night
            val mid = if (light) Color(0xFF24406B) else deep.copy(alpha = 1f)
            val bot = if (light) Color(0xFF3A5A8A) else Color(0xFF1A2E50)
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(top, mid, bot),
                ),
            )
            val stars = SkyMath.stars(seed, 90)
            // links returns index pairs into this exact list, so it must be built from the same
            // stars it is drawn with.
            val links = SkyMath.links(stars, 9, size.width / size.height)
            // Links first, stars over them.
            for ((a, b) in links) {
                val sa = stars[a]; val sb = stars[b]
                drawLine(
                    color = glow.copy(alpha = .32f),
                    start = Offset(sa.x * size.width, sa.y * size.height),
                    end = Offset(sb.x * size.width, sb.y * size.height),
                    strokeWidth = size.minDimension / 260f,
                    cap = StrokeCap.Round,
                )
            }
            drawStars(stars, false, alphaScale = .9f)
            // Soft halos on the first nine stars.
            for (i in 0 until minOf(9, stars.size)) {
                val star = stars[i]
                drawCircle(
                    color = glow.copy(alpha = .24f),
                    radius = size.minDimension / 70f,
                    center = Offset(star.x * size.width, star.y * size.height),
                )
            }
            // Horizon haze so the stars rest on something.
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Transparent, glow.copy(alpha = .18f)),
                    startY = size.height * .7f, endY = size.height,
                ),
            )
            // At 400x200 px, moonR is 34, and the default centre is (400 − 64.6, 61.2) = (335.4,
            // 61.2).
            val moonR = size.minDimension * .17f
            val center = moonCenter?.let {
                Offset(it.x * size.width, it.y * size.height)
            } ?: Offset(size.width - moonR * 1.9f, moonR * 1.8f)
            drawPhaseMoon(center, moonR, SkyMath.moonPhase(now))
        }
    }

    /** The moon in [phase]: a glow, a dark disc with a rim, the lit part
     *  bounded by the terminator ellipse (waxing on the right), and craters. */
    fun DrawScope.drawPhaseMoon(center: Offset, r: Float, phase: Double) {
        // Glow
        drawCircle(
            brush = Brush.radialGradient(
                listOf(ice.copy(alpha = .30f), Color.Transparent),
                center = center, radius = r * 2.8f,
            ),
            radius = r * 2.8f, center = center,
        )
        // Dark disc and its rim, then the lit part over it.
        drawCircle(color = Color(0xFF3A352B), radius = r, center = center)
        drawCircle(
            color = ice.copy(alpha = .38f),
            radius = r,
            center = center,
            style = Stroke(width = r * .035f),
        )
        // Lit region: half disc flattened to the terminator ellipse.
        val waxing = phase < .5
        // f = cos(2π·phase) is +1 at phase 0, 0 at .25, −1 at .5, 0 at .75 and +1 again at 1. The
        // return edge is the lit arc scaled in x by f, so f = 1 retraces the arc (nothing lit), f
        // = 0 is the straight diameter (half lit) and f = −1 mirrors the arc onto the far side
        // (full disc).
        val f = kotlin.math.cos(2 * Math.PI * phase).toFloat() // +1 new … −1 full
        val path = Path()
        val steps = 56
        // Angles run from −π/2 (top) to π/2 (bottom), where cos is never negative, so the sign
        // alone picks the side. That gives 57 points per edge.
        for (i in 0..steps) { // lit half
            val a = (i * PI / steps - PI / 2).toFloat()
            val x = center.x + (if (waxing) 1f else -1f) * r * kotlin.math.cos(a)
            val y = center.y + r * kotlin.math.sin(a)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // Walking back from bottom to top keeps the outline one closed loop, so the fill never
        // self-intersects.
        for (i in steps downTo 0) { // terminator ellipse back up
            val a = (i * PI / steps - PI / 2).toFloat()
            val x = center.x + (if (waxing) 1f else -1f) * f * r * kotlin.math.cos(a)
            val y = center.y + r * kotlin.math.sin(a)
            path.lineTo(x, y)
        }
        path.close()
        drawPath(
            path,
            brush = Brush.radialGradient(
                listOf(Color(0xFFFFFBF2), Color(0xFFEDE4D3)),
                center = center, radius = r,
            ),
        )
        // Craters, clipped to the disc.
        clipPath(Path().apply { addOval(Rect(center, r)) }) {
            // Offsets and radii are fractions of r, so the craters scale with the moon.
            for ((dx, dy, cr) in listOf(
                Triple(-.30f, -.25f, .22f),
                Triple(.20f, .15f, .17f),
                Triple(-.05f, .42f, .12f),
            )) {
                drawCircle(
                    color = Color(0xFF9A8F78).copy(alpha = .16f),
                    radius = cr * r,
                    center = center + Offset(dx * r, dy * r),
                )
            }
        }
    }

    /** The moon alone, centred on a transparent square. */
    fun moonOnly(size: Int, now: Long): Bitmap = draw(size, size) {
        drawPhaseMoon(
            center = Offset(this.size.width / 2f, this.size.height / 2f),
            r = this.size.minDimension * .30f,
            phase = SkyMath.moonPhase(now),
        )
    }

    // ---- globe ------------------------------------------------------------

    /**
     * A globe with one pin per person in [network] (at most 40), laid out on
     * a golden-angle spiral. Each pin links to its nearest neighbour; the
     * first online pins glow, the very first in our own colours.
     */
    fun globe(size: Int, network: WidgetNetwork?, light: Boolean): Bitmap =
        draw(size, size) {
        // At 300 px, r is 120, so the 1.45r bloom (174) runs past the 150 px half-side and is cut
        // by the bitmap edge.
        val r = this.size.minDimension * .40f
        val c = Offset(this.size.width / 2f, this.size.height / 2f)
        // Sky bloom behind the sphere.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(glow.copy(alpha = .45f), Color.Transparent),
                center = c, radius = r * 1.45f,
            ),
            radius = r * 1.45f, center = c,
        )
        // The sphere: a shaded disc, meridian ellipses and latitude lines.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0xFF2D4E7E), night),
                center = c + Offset(-r * .3f, -r * .35f), radius = r * 1.4f,
            ),
            radius = r, center = c,
        )
        val ring = glow.copy(alpha = .30f)
        val thin = this.size.minDimension / 220f
        val stroke = Stroke(width = thin)
        for (i in 1..3) { // longitude ellipses
            // The ellipses have rx of r/3.5, 2r/3.5 and 3r/3.5, so the widest stays inside the
            // rim.
            val rx = r * (i / 3.5f)
            drawOval(
                color = ring,
                topLeft = Offset(c.x - rx, c.y - r),
                size = Size(rx * 2f, r * 2f),
                style = stroke,
            )
        }
        for (i in -2..2) { // latitude
            // The lines sit at the centre and at ±r/3 and ±2r/3.
            val y = c.y + r * i / 3.0f
            // max(0f, …) keeps float rounding from giving sqrt a negative. For r = 100 and i = 2,
            // the half-chord is sqrt(10000 − 4444) ≈ 74.5.
            val half = kotlin.math.sqrt(
                max(0f, r * r - (y - c.y) * (y - c.y))
            )
            drawLine(
                color = ring,
                start = Offset(c.x - half, y),
                end = Offset(c.x + half, y),
                strokeWidth = thin,
            )
        }
        drawCircle(
            color = glow.copy(alpha = .7f), radius = r, center = c,
            style = Stroke(width = this.size.minDimension / 120f),
        )
        // Pins.
        val total = network?.total ?: 0
        val online = network?.online ?: 0
        // Pins are capped at 40. Capping online at count makes the online pins exactly indices 0
        // until onlineCount.
        val count = total.coerceAtMost(40)
        val onlineCount = online.coerceAtMost(count)
        fun pin(index: Int): Offset {
            // sqrt((i + .5) / count) gives each pin an equal share of area. With count 4, pin 0
            // lies at .82r·sqrt(.125) ≈ .29r.
            val rr = r * .82f * kotlin.math.sqrt((0.5f + index) / max(count, 1))
            // 2.39996 rad is about 137.5°, the golden angle, so successive pins never line up
            // radially.
            val theta = (index * 2.39996f).toDouble() // golden angle
            // y is scaled by .92, so the spiral is slightly flattened.
            return c + Offset(
                kotlin.math.cos(theta).toFloat() * rr,
                rr * kotlin.math.sin(theta).toFloat() * .92f,
            )
        }
        // A single pin has no neighbour, so links need at least two.
        if (count > 1) {
            // Each pin links to its nearest neighbour.
            for (i in 0 until count) {
                // The search is quadratic and recomputes pins each time, which the cap of 40 keeps
                // to at most 1560 distance checks.
                var best = -1; var bestD = Float.MAX_VALUE
                for (j in 0 until count) if (j != i) {
                    val d = (pin(i) - pin(j)).getDistanceSquared()
                    if (d < bestD) { bestD = d; best = j }
                }
                if (best >= 0) drawLine(
                    color = ice.copy(alpha = .28f),
                    start = pin(i), end = pin(best),
                    strokeWidth = this.size.minDimension / 260f, cap = StrokeCap.Round,
                )
            }
        }
        for (i in 0 until count) {
            val p = pin(i)
            val dotR = this.size.minDimension / 34f
            when {
                // The first pin, when online, is our own.
                i == 0 && onlineCount > 0 -> {
                    // This branch takes pin 0 only when someone is online; the remaining online
                    // pins fall to the next branch.
                    drawCircle(LoftColors.ours.copy(alpha = .45f), dotR * 2.2f, p)
                    drawCircle(LoftColors.ours, dotR * 1.2f, p)
                    drawCircle(LoftColors.oursRing, dotR * 1.2f, p,
                        style = Stroke(width = this.size.minDimension / 200f))
                }
                i < onlineCount -> {
                    drawCircle(LoftColors.online.copy(alpha = .35f), dotR * 1.9f, p)
                    drawCircle(LoftColors.online, dotR, p)
                }
                else -> {
                    drawCircle(LoftColors.offlineFill.copy(alpha = .55f), dotR, p)
                    drawCircle(LoftColors.offline, dotR, p,
                        style = Stroke(width = this.size.minDimension / 160f))
                }
            }
        }
        // A null network already gives count 0; both cases get the centre dot.
        if (network == null || count == 0) {
            // No pins: a single dot at the centre.
            drawCircle(ice.copy(alpha = .6f), this.size.minDimension / 30f, c)
        }
        if (light) {
            drawCircle(
                color = indigo.copy(alpha = .35f), radius = r * 1.02f, center = c,
                style = Stroke(width = this.size.minDimension / 160f),
            )
        }
    }

    // ---- avatar -----------------------------------------------------------

    /**
     * A round avatar for the shown person: their photo cropped to a square,
     * or else the carrier avatar with the person's initial on it. A glow ring
     * circles both.
     */
    fun avatar(
        size: Int,
        person: com.renvotro.midnightmessenger.widgets.ShownPerson?,
        light: Boolean,
    ): Bitmap {
        // runCatching turns a decode exception into null, and the decoder also returns null for
        // bytes it can't read. Either way the carrier avatar is drawn instead.
        val photo = person?.photoJpeg?.let { raw ->
            runCatching { BitmapFactory.decodeByteArray(raw, 0, raw.size) }.getOrNull()
        }
        val out = draw(size, size) {
            val clip = Path().apply { addOval(Rect(Offset.Zero, this@draw.size)) }
            clipPath(clip) {
                if (photo != null) {
                    // The centre square is cropped before scaling, so the photo isn't stretched; a
                    // 400x300 photo gives a 300 px square starting at x 50, y 0.
                    val s = min(photo.width, photo.height)
                    val crop = Bitmap.createBitmap(
                        photo,
                        (photo.width - s) / 2,
                        (photo.height - s) / 2,
                        s, s,
                    )
                    val scaled = Bitmap.createScaledBitmap(
                        crop, this.size.width.toInt(), this.size.height.toInt(), true,
                    )
                    drawImage(scaled.asImageBitmap())
                } else {
                    // Without a person, the avatar id falls back to "widget-generic".
                    val spec = CarrierAvatarSpec.of("person", person?.avatarId ?: "widget-generic")
                    drawCarrierAvatar(spec, community = false, light = light)
                }
            }
            // The stroke is centred on the radius, so its outer edge sits at 50% − 2% + 1.75% =
            // 49.75% of the side and stays inside the bitmap.
            drawCircle(
                color = glow.copy(alpha = .55f),
                radius = this.size.minDimension / 2 - this.size.minDimension * .02f,
                center = this.center,
                style = Stroke(width = this.size.minDimension * .035f),
            )
        }
        // Initial over the generated avatar when there is no photo.
        val initial = person?.initial
        // The initial is drawn on the finished bitmap with an Android canvas, so it lies over both
        // the avatar and the ring.
        if (photo == null && initial != null) {
            val canvas = android.graphics.Canvas(out)
            val side = out.width.toFloat()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.argb(225, 255, 255, 255)
                textAlign = Paint.Align.CENTER
                textSize = side * .38f
                typeface = Typeface.create(
                    Typeface.DEFAULT, Typeface.BOLD,
                )
                setShadowLayer(side * .06f, 0f, side * .02f, android.graphics.Color.argb(170, 0, 0, 24))
            }
            // ascent is negative, so subtracting half of (descent + ascent) centres the glyph box
            // vertically on the middle.
            val baseline = side / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(initial, side / 2f, baseline, paint)
        }
        return out
    }

    // ---- actions ----------------------------------------------------------

    /**
     * A glowing action tile: a radial glow in the action's tone with a ring
     * around it. [hue] picks the tone: 1, 2 and 3 have their own, any other
     * value uses the accent glow.
     */
    fun actionTile(size: Int, light: Boolean, hue: Int): Bitmap = draw(size, size) {
        val c = center
        // r is half the shorter side, so the glow fills the tile edge to edge.
        val r = this.size.minDimension / 2
        val tone = when (hue) {
            1 -> Color(0xFFB5524A)
            2 -> Color(0xFFDCC28C)
            3 -> live
            else -> glow
        }
        drawCircle(
            brush = Brush.radialGradient(
                listOf(tone.copy(alpha = if (light) .55f else .65f),
                    if (light) Color(0xFF24406B) else deep),
                center = c, radius = r,
            ),
            radius = r, center = c,
        )
        // A ring at .96r with a .06r stroke reaches .99r, just inside the tile.
        drawCircle(
            color = tone.copy(alpha = .9f),
            radius = r * .96f,
            center = c,
            style = Stroke(width = r * .06f),
        )
    }
}
