/*
 * Shows a first-run introduction in a full-screen dialog: an animated globe with glowing dots
 * linked by arcs, next to or above a block of text, a primary button and a text button.
 * FirstIntroHost puts FirstIntro inside a Dialog. FirstIntro chooses a side-by-side row or a
 * scrolling column from the available size. IntroGlobe builds the globe geometry once through
 * FirstIntroGlobe and rotates it on every frame of a Canvas, and introCurve draws the grid lines.
 * When motion is reduced by the system or the app's appearance preference, the rotation and
 * pulsing stop.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.LocalAppearancePreferences
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/**
 * Colors used only by the globe drawing. The grid color gets its alpha once here, so every grid
 * segment reuses the same value.
 */
private val INTRO_GRID = Color(0xFFC9BC9C).copy(alpha = 0.16f)
private val INTRO_RIM = Color(0xFFC9A45C)
private val INTRO_ARC = Color(0xFFE8D3A4)

/**
 * Intro screen: a rotating globe with glowing arcs between endpoints plus
 * the value proposition, shown in a full-screen dialog.
 */
@Composable
fun FirstIntroHost(onDone: () -> Unit) {
    // A Dialog has its own window, so the app's secure-window policy is passed in through
    // DialogProperties.
    val policy = appSecurePolicy()
    // Back press dismisses through onDone, but taps outside do not. With usePlatformDefaultWidth
    // false the content can fill the screen instead of taking the platform dialog width.
    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            securePolicy = policy,
            usePlatformDefaultWidth = false,
        ),
    ) { FirstIntro(onDone) }
}

@Composable
fun FirstIntro(onDone: () -> Unit) {
    // Motion counts as reduced if either the system signal from rememberReducedMotion or the
    // in-app preference asks for it.
    val reduceEffective = rememberReducedMotion() || LocalAppearancePreferences.current.reduceMotion
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(MidnightPalette.night, MidnightPalette.deep, MidnightPalette.night),
                ),
            ),
    ) {
        // Only a strictly wider area is landscape, so a square area gets the portrait layout.
        val isLandscape = maxWidth > maxHeight
        if (isLandscape) {
            // Wide layout: globe on the left, copy scrolls on the right.
            val globe = minOf(maxHeight * 0.80f, maxWidth * 0.45f, 340.dp)
                .coerceAtLeast(120.dp)
            // Both children have weight 1f, so globe and text split the width evenly. The globe
            // size above follows the same min-and-floor rule as portrait; for example, 800x400 dp
            // gives min(320, 360, 340) = 320 dp.
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    IntroGlobe(reduceEffective, Modifier.size(globe))
                }
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    IntroText(onDone)
                }
            }
        } else {
            // On a 360x800 dp area: min(280.8, 360, 340) = 280.8 dp. The 120 dp floor can make the
            // globe bigger than its share on tiny screens, and the outer scroll takes up the
            // overflow.
            val globe = minOf(maxWidth * 0.78f, maxHeight * 0.45f, 340.dp)
                .coerceAtLeast(120.dp)
            val fullHeight = maxHeight
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                // A vertically scrolling parent gives unbounded height, so heightIn(min =
                // fullHeight) is what lets Arrangement.Center centre the content when it fits. If
                // the content is taller, the column simply grows and scrolls.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = fullHeight)
                        .padding(horizontal = 24.dp, vertical = 32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    IntroGlobe(reduceEffective, Modifier.size(globe))
                    Spacer(Modifier.height(28.dp))
                    IntroText(onDone)
                }
            }
        }
    }
}

@Composable
private fun IntroText(onDone: () -> Unit) {
    // widthIn is applied before fillMaxWidth, so the column fills narrow screens but stops at 420
    // dp on wide ones, which also caps the button width.
    Column(
        Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The heading semantics let screen readers jump to the title.
        Text(
            "CarrierMSG",
            fontSize = AppType.headlineMedium,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            stringResource(R.string.onb_intro_tagline),
            fontSize = AppType.titleMedium,
            color = MidnightPalette.ice,
            textAlign = TextAlign.Center,
            lineHeight = 26.sp,
        )
        Text(
            stringResource(R.string.onb_intro_next),
            fontSize = AppType.bodyMedium,
            color = MidnightPalette.ice.copy(alpha = 0.75f),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // The main button and the text button below both call onDone, so in this code they end the
        // intro the same way.
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MidnightPalette.glow,
                contentColor = MidnightPalette.night,
            ),
        ) { Text(stringResource(R.string.onb_intro_continue)) }
        TextButton(onClick = onDone) {
            Text(stringResource(R.string.onb_skip))
        }
    }
}

/**
 * Spinning globe: the dots and arcs are built once and only rotated per
 * frame. With reduced motion the scene is drawn static.
 */
@Composable
private fun IntroGlobe(reduceMotion: Boolean, modifier: Modifier) {
    // dots are remembered without keys and so are built once. vectors and arcs are keyed on the
    // stage before them, which means all three are computed once and each frame only rotates them.
    val dots = remember { FirstIntroGlobe.dots() }
    val vectors = remember(dots) { dots.map { FirstIntroGlobe.unitVector(it.lat, it.lon) } }
    val arcs = remember(vectors) {
        // FirstIntroGlobe.arcs gives index pairs into dots. Each pair becomes a list of points
        // from arcPoints between the two unit vectors.
        FirstIntroGlobe.arcs(dots.size).map { (a, b) ->
            FirstIntroGlobe.arcPoints(vectors[a], vectors[b])
        }
    }
    // Seconds into the 90 s rotation loop; stays at 0 with reduced motion.
    val seconds = if (reduceMotion) {
        // The infinite transition is composed only while motion is on. If reduced motion is later
        // turned off, a fresh transition is remembered and time starts again from 0.
        0f
    } else {
        // A linear 90 000 ms tween from 0 to 90 makes the value equal to the elapsed seconds in
        // the loop. RepeatMode.Restart jumps back to 0 after 90.
        rememberInfiniteTransition(label = "intro-globe").animateFloat(
            initialValue = 0f,
            targetValue = 90f,
            animationSpec = infiniteRepeatable(
                animation = tween(90_000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "intro-globe-seconds",
        ).value
    }
    val description = stringResource(R.string.onb_decorative_globe)
    Canvas(
        modifier.semantics { contentDescription = description },
    ) {
        // Yaw is the time-based angle plus a fixed offset of 0.6. Tilt is constant, so only yaw
        // changes between frames.
        val yaw = FirstIntroGlobe.yawAt(seconds) + 0.6f
        val tilt = 0.32f
        val c = center
        // On a 280 px canvas r is 117.6 px. The glow drawn at 1.3r reaches 0.546 of the smaller
        // side, slightly past the canvas edge.
        val r = size.minDimension * 0.42f
        // Maps projected unit-sphere coordinates to pixels. y is subtracted because canvas y grows
        // downward.
        fun screen(p: FirstIntroGlobe.Projected) =
            Offset(c.x + p.x * r, c.y - p.y * r)
        val grid = (1.dp).toPx()

        // Outer atmosphere glow.
        drawCircle(
            Brush.radialGradient(
                listOf(INTRO_RIM.copy(alpha = 0.22f), Color.Transparent),
                center = c, radius = r * 1.3f,
            ),
            radius = r * 1.3f, center = c,
        )
        // Shaded sphere, lit from the upper left.
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xFF1F3350), Color(0xFF131D2C), Color(0xFF0A0E15)),
                center = Offset(c.x - r * 0.3f, c.y - r * 0.35f),
                radius = r * 1.35f,
            ),
            radius = r, center = c,
        )

        // Graticule: parallels and meridians, sampled in 5° steps.
        for (lat in -60..60 step 30) {
            // Five parallels, at -60, -30, 0, 30 and 60. The 73 samples run from -180 to 180
            // inclusive, so each ring closes on itself.
            introCurve(grid, 73, { FirstIntroGlobe.unitVector(lat.toFloat(), it * 5f - 180f) }, yaw, tilt) { screen(it) }
        }
        for (lon in -180 until 180 step 30) {
            // Twelve meridians, from -180 to 150. The 37 samples run from -90 to 90, pole to pole.
            introCurve(grid, 37, { FirstIntroGlobe.unitVector(it * 5f - 90f, lon.toFloat()) }, yaw, tilt) { screen(it) }
        }

        // Crisp rim.
        drawCircle(
            INTRO_RIM.copy(alpha = 0.4f), radius = r, center = c,
            style = Stroke(width = (1.5f).dp.toPx()),
        )

        // Flight arcs; each pulses on its own phase unless motion is reduced.
        val arcWidth = (1.4f).dp.toPx()
        // If loopWave returns 1, alpha is 0.6; if it returns -1, alpha is 0.25. The ai * 1.3 phase
        // offset staggers the arcs so they do not pulse together.
        arcs.forEachIndexed { ai, pts ->
            val alpha = if (reduceMotion) 0.4f else {
                0.25f + 0.35f * (0.5f + 0.5f * FirstIntroGlobe.loopWave(seconds, 12, ai * 1.3f))
            }
            var prev: Offset? = null
            for (point in pts) {
                val rotated = FirstIntroGlobe.rotate(point, yaw, tilt)
                val at = screen(rotated)
                // Arcs use z > -0.05 instead of visible, so points just behind the horizon still
                // count. A segment is drawn only when both ends pass the test; prev resets to null
                // otherwise, which breaks the line rather than joining across the back of the
                // globe.
                if (rotated.z > -0.05f && prev != null) {
                    drawLine(INTRO_ARC.copy(alpha = alpha), prev, at, strokeWidth = arcWidth, cap = StrokeCap.Round)
                }
                prev = if (rotated.z > -0.05f) at else null
            }
        }

        // Pulsing endpoints.
        for (i in dots.indices) {
            val rotated = FirstIntroGlobe.rotate(vectors[i], yaw, tilt)
            // Dots that are not visible are skipped. depth = 0.35 + 0.65z fades dots toward the
            // rim: z = 1 gives 1 and z = 0.5 gives 0.675.
            if (!rotated.visible) continue
            val at = screen(rotated)
            val depth = 0.35f + 0.65f * rotated.z
            val pulse = if (reduceMotion) 1f else {
                // The phase is scaled by about 2π to turn it into an angle offset. The pulse then
                // scales both alpha values, from 1 down to 0.7 times depth.
                0.7f + 0.3f * FirstIntroGlobe.loopWave(seconds, 20, dots[i].phase * 6.28f)
            }
            // Halo radius is 3 dp × (0.7 + 0.3z) × 3.5, for example 10.5 dp at z = 1. The core
            // below uses the same value without the 3.5 factor.
            drawCircle(
                Brush.radialGradient(
                    listOf(
                        MidnightPalette.glow.copy(alpha = 0.45f * depth * pulse),
                        Color.Transparent,
                    ),
                    center = at,
                    radius = ((3.dp).toPx() * ((0.7f + 0.3f * rotated.z)) * 3.5f),
                ),
                radius = (3.dp).toPx() * ((0.7f + 0.3f * rotated.z)) * 3.5f, center = at,
            )
            drawCircle(
                MidnightPalette.ice.copy(alpha = depth * pulse),
                radius = 3.dp.toPx() * ((0.7f + 0.3f * rotated.z)), center = at,
            )
        }
    }
}

// Draws one graticule line, skipping segments on the far side of the globe.
private inline fun DrawScope.introCurve(
    width: Float,
    count: Int,
    point: (Int) -> FloatArray,
    yaw: Float,
    tilt: Float,
    screen: (FirstIntroGlobe.Projected) -> Offset,
) {
    // Same break-on-hidden rule as the arcs, but based on visible. Because the function is inline,
    // the point and screen lambdas are not allocated on each call from the draw loop.
    var prev: Offset? = null
    for (i in 0 until count) {
        val rotated = FirstIntroGlobe.rotate(point(i), yaw, tilt)
        val at = screen(rotated)
        if (rotated.visible && prev != null) {
            drawLine(INTRO_GRID, prev, at, strokeWidth = width)
        }
        prev = if (rotated.visible) at else null
    }
}
