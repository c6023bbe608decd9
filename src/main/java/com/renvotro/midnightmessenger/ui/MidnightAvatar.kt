package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A circular night-sky avatar. A person with a painted photo in [PaintedAvatars]
 * shows that photo; everyone else (and every community) gets the procedural
 * portrait described by [CarrierAvatarSpec], drawn on a [Canvas]. An optional
 * initial sits on top when the avatar is at least 24dp.
 *
 * @param id the identity to paint.
 * @param name the display name the initial and the description come from.
 * @param community draw the community portrait instead of a photo.
 * @param showInitial letter the avatar with the initial of [name].
 * @param describe expose [name] as the [contentDescription]. Leave it off where
 *   the surrounding row already names the peer.
 */
@Composable
fun MidnightAvatarArt(
    id: String,
    name: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    community: Boolean = false,
    showInitial: Boolean = false,
    describe: Boolean = false,
) {
    // The same identity always yields the same portrait.
    val spec = remember(id, community) {
        CarrierAvatarSpec.of(if (community) "community" else "person", id)
    }
    // A surface luminance above 0.5 selects the light-mode treatment.
    val light = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    val glyph = if (showInitial) MidnightAvatarSpec.initial(name) else null
    val labelledModifier = if (describe && name != null) {
        Modifier.semantics(mergeDescendants = false) { contentDescription = name }
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .then(labelledModifier),
        contentAlignment = Alignment.Center,
    ) {
        // A painted photo replaces the procedural sky; communities always use the sky.
        val appCtx = LocalContext.current
        // The lookup runs again only when id or community changes.
        val bitmap = remember(id, community) {
            if (!community) PaintedAvatars.bitmap(appCtx, id)?.asImageBitmap() else null
        }
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            Canvas(modifier = Modifier.size(size)) {
                drawCarrierAvatar(spec, community = community, light = light)
            }
        }
        // The glyph has a dark shadow so it stays readable over the sky
        // without a backing circle.
        if (glyph != null && size >= 24.dp) {
            // For a 40dp avatar the initial is 14.4sp. It is sized in sp, so the system font scale
            // can make it larger relative to the circle.
            Text(
                text = glyph,
                color = Color.White.copy(alpha = 0.86f),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = TextStyle(
                    fontSize = (size.value * 0.36f).sp,
                    shadow = Shadow(
                        color = Color(0xAA000018),
                        blurRadius = 6f,
                        offset = Offset(0f, 1.5f),
                    ),
                ),
            )
        }
    }
}

/**
 * Paints one night-sky portrait for [spec] into this DrawScope: gradient sky,
 * moon with halo, phase shadow and craters, stars, and the pattern's motif.
 */
fun DrawScope.drawMidnightSky(
    spec: MidnightAvatarSpec.Spec,
    community: Boolean,
    light: Boolean,
    sizeDp: Float,
) {
    // The sky is a w×w square at the top-left, so on a non-square canvas the smaller side wins.
    val w = size.minDimension
    // spec.palette must be a valid index into PALETTES. MOONS is indexed by palette % 4, so it
    // needs at least four entries.
    val pal = MidnightAvatarSpec.PALETTES[spec.palette]
    var bg0 = Color(pal[0])
    var bg1 = Color(pal[1])
    val ink = Color(pal[2])
    // Light mode blends the sky toward the ink colour so the portrait reads on a pale surface.
    if (light) {
        bg0 = lerp(bg0, ink, 0.1f)
        bg1 = lerp(bg1, ink, 0.14f)
    }

    // sky gradient through the centre, angled by the spec in 45° steps
    val rad = Math.toRadians((spec.angle * 45.0))
    val cx = w / 2f
    val cy = w / 2f
    val dx = (cos(rad) * w / 2.0).toFloat()
    val dy = (sin(rad) * w / 2.0).toFloat()
    drawRect(
        brush = Brush.linearGradient(
            colors = listOf(bg0, bg1),
            start = Offset(cx - dx, cy - dy),
            end = Offset(cx + dx, cy + dy),
        ),
        topLeft = Offset.Zero,
        size = Size(w, w),
    )

    // moon (% coordinates), with a soft halo
    val mooy = if (community) spec.moonY - 6 else spec.moonY
    val mcx = spec.moonX * w / 100f
    val mcy = mooy * w / 100f
    val mr = spec.moonR * w / 100f
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(ink.copy(alpha = 0.38f), Color.Transparent),
            center = Offset(mcx, mcy),
            radius = mr * 3.2f,
        ),
        radius = mr * 3.2f,
        center = Offset(mcx, mcy),
    )

    val ms = sizeDp >= 32f
    when (spec.pattern) {
        1 -> { /* constellation — drawn by the stars below */ }
        2 -> {
            // aurora ribbons
            val auc = Color(MidnightAvatarSpec.AURORAS[spec.aurora])
            repeat(2) { k ->
                val yy = w * (0.66f + k * 0.11f)
                val p = Path().apply {
                    // The ribbon starts and ends beyond the square, so its round caps fall
                    // off-canvas.
                    moveTo(-w * 0.1f, yy)
                    cubicTo(
                        w * 0.25f, yy - w * 0.16f,
                        w * 0.6f, yy + w * 0.12f,
                        w * 1.1f, yy - w * 0.08f,
                    )
                }
                // The first ribbon is 0.10w wide and more opaque. The second is 0.07w wide and
                // fainter.
                drawPath(
                    p,
                    color = auc.copy(alpha = if (k == 0) 0.34f else 0.22f),
                    style = Stroke(width = w * (0.10f - k * 0.03f), cap = StrokeCap.Round),
                )
            }
        }
        3 -> {
            // a tilted ring around the moon
            withTransform({
                // spec.tilt is used here as degrees. The ring is 4.2 by 1.4 moon radii and centred
                // on the moon.
                rotate(spec.tilt.toFloat(), pivot = Offset(mcx, mcy))
            }) {
                drawOval(
                    color = ink.copy(alpha = 0.42f),
                    topLeft = Offset(mcx - mr * 2.1f, mcy - mr * 0.7f),
                    size = Size(mr * 4.2f, mr * 1.4f),
                    style = Stroke(width = w * 0.018f),
                )
            }
        }
    }

    // stars (per-mille coords), skipping the moon disc
    val starList = spec.stars.filter {
        // Stars come in per-mille coordinates, so 500 is the centre. Any star within 1.25 moon
        // radii of the moon's centre is dropped so it never peeks out beside the disc.
        Offset(it[0] * w / 1000f, it[1] * w / 1000f).minus(Offset(mcx, mcy)).getDistance() > mr * 1.25f
    }
    // Below 32dp at most 8 stars are drawn. They are also 1.3 times larger, so they stay visible
    // at small sizes.
    val starsToDraw = if (ms) starList else starList.take(8)
    // Lines appear only for the constellation pattern, at 32dp and up, when at least three stars
    // survive the moon filter.
    if (spec.pattern == 1 && ms && starsToDraw.size >= 3) {
        // constellation lines between the first few stars
        val pts = starsToDraw.take(min(5, starsToDraw.size)).map {
            Offset(it[0] * w / 1000f, it[1] * w / 1000f)
        }
        // This is an open chain through up to five stars, so there are at most four segments and
        // the last star is not joined back to the first.
        for (i in 0 until pts.size - 1) {
            drawLine(
                color = Color.White.copy(alpha = 0.30f),
                start = pts[i],
                end = pts[i + 1],
                strokeWidth = w * 0.012f,
                cap = StrokeCap.Round,
            )
        }
    }
    starsToDraw.forEachIndexed { i, s ->
        val sx = s[0] * w / 1000f
        val sy = s[1] * w / 1000f
        // At 32dp and up with w = 100 and s[2] = 2, r = (0.008 + 0.011) * 100 = 1.9px.
        val r = (0.008f + s[2] * 0.0055f) * w * (if (ms) 1f else 1.3f)
        drawCircle(
            color = Color.White.copy(alpha = 0.55f + s[2] * 0.18f),
            radius = r,
            center = Offset(sx, sy),
        )
        // four-point sparkle on the first `bright` stars
        if (i < spec.bright && ms) {
            val len = r * 3.2f
            val sw = w * 0.007f
            drawLine(Color.White.copy(alpha = 0.55f), Offset(sx - len, sy), Offset(sx + len, sy), sw, StrokeCap.Round)
            drawLine(Color.White.copy(alpha = 0.55f), Offset(sx, sy - len), Offset(sx, sy + len), sw, StrokeCap.Round)
        }
    }

    // the moon disc, then craters and the phase shadow clipped to it
    drawCircle(
        color = Color(MidnightAvatarSpec.MOONS[spec.palette % 4]),
        radius = mr,
        center = Offset(mcx, mcy),
    )
    val moonClip = Path().apply { addOval(Rect(Offset(mcx, mcy), mr)) }
    clipPath(moonClip) {
        // craters (only at comfortable sizes)
        if (sizeDp >= 28f) {
            for (k in 0..2) {
                // There are three craters, roughly 120° apart, starting at the tilt angle. Their
                // radii are 0.18, 0.14 and 0.10 of the moon radius, and each sits 0.45 radii from
                // the centre.
                val ang = Math.toRadians(spec.tilt.toDouble()) + k * 2.1
                val cr = (0.18f - k * 0.04f) * mr
                drawCircle(
                    color = Color(0xFF8C93B8).copy(alpha = 0.22f),
                    radius = cr,
                    center = Offset(
                        mcx + (cos(ang) * mr * 0.45f).toFloat(),
                        mcy + (sin(ang) * mr * 0.45f).toFloat(),
                    ),
                )
            }
        }
        // phase shadow offset along the tilt axis
        val off = MidnightAvatarSpec.PHASE_SHADOW[spec.phase]
        // A zero offset means no phase shadow. The shadow is 1.04 times the moon radius, so after
        // clipping it still covers the moon's edge on its side.
        if (off != 0f) {
            val mix = lerp(bg0, bg1, 0.4f)
            val ang = Math.toRadians(spec.tilt.toDouble())
            drawCircle(
                color = mix.copy(alpha = 0.94f),
                radius = mr * 1.04f,
                center = Offset(
                    mcx + (cos(ang) * mr * off).toFloat(),
                    mcy + (sin(ang) * mr * off).toFloat(),
                ),
            )
        }
    }

    // community sigil — three connected discs in a triangle
    if (community) {
        val pts = listOf(
            Offset(0.3f * w, 0.8f * w),
            Offset(0.5f * w, 0.68f * w),
            Offset(0.7f * w, 0.8f * w),
        )
        // The modulo joins the last point back to the first, which closes the triangle.
        for (i in pts.indices) {
            drawLine(
                color = Color.White.copy(alpha = 0.55f),
                start = pts[i],
                end = pts[(i + 1) % pts.size],
                strokeWidth = w * 0.022f,
                cap = StrokeCap.Round,
            )
        }
        pts.forEach { p ->
            drawCircle(ink, w * 0.062f, p)
            // The white disc sits on a larger ink disc, which leaves an ink outline.
            drawCircle(Color.White, w * 0.040f, p)
        }
    }

    // light mode: fine ink ring keeps the disc defined on pale surfaces
    if (light) {
        // The radius is w/2 - 0.012w and the stroke is 0.024w, so the outer edge lands on the disc
        // edge. For w = 100 the ring spans 47.6 to 50.
        drawCircle(
            color = ink.copy(alpha = 0.55f),
            radius = w / 2f - w * 0.012f,
            center = Offset(w / 2f, w / 2f),
            style = Stroke(width = w * 0.024f),
        )
    }
}

/**
 * This interpolates per channel, including alpha: t = 0 gives a and t = 1 gives b.
 */
private fun lerp(a: Color, b: Color, t: Float) = Color(
    red = a.red + (b.red - a.red) * t,
    green = a.green + (b.green - a.green) * t,
    blue = a.blue + (b.blue - a.blue) * t,
    alpha = a.alpha + (b.alpha - a.alpha) * t,
)
