/*
 * Composable helpers that decide whether motion is reduced and adapt to it. rememberReducedMotion
 * combines the system animator duration scale with the reduceMotion preference through
 * MotionPolicy.reduced, and the header brush and AppearIn both call it and give static output when
 * it is true.
 */
package com.renvotro.midnightmessenger.ui

import android.provider.Settings
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** Composition-side resolution of MotionPolicy from the system duration scale and the appearance preference. */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    val appearancePrefs = LocalAppearancePreferences.current
    // The value is cached per context so the settings lookup doesn't repeat on each recomposition;
    // if the read fails, the scale is null and MotionPolicy.reduced receives null.
    val scale = remember(context) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            )
        }.getOrNull()
    }
    return MotionPolicy.reduced(scale, appearancePrefs.reduceMotion)
}

/** A slowly drifting header gradient. Returns a static gradient when reduced. */
@Composable
fun rememberDriftingHeaderBrush(
    widthPx: Float = 1200f,
    colors: List<Color> = listOf(SealColors.shieldBottom, MidnightPalette.indigo, SealColors.shieldBottom),
): Brush {
    val reduced = rememberReducedMotion()
    if (reduced) {
        return Brush.linearGradient(colors = colors, start = Offset.Zero, end = Offset(widthPx, widthPx / 3))
    }
    // t goes from 0 to 1 over 9 s and then back again, at a linear pace.
    val t by rememberInfiniteTransition(label = "header-drift").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9_000, easing = LinearEasing), RepeatMode.Reverse),
        label = "header-drift-shift",
    )
    // The gradient spans twice widthPx and shifts right by t times widthPx: with the default 1200,
    // start x moves from -1200 to 0 and end x from 1200 to 2400, while end y stays at 400.
    return Brush.linearGradient(
        colors = colors,
        start = Offset(x = -widthPx + t * widthPx, y = 0f),
        end = Offset(x = widthPx + t * widthPx, y = widthPx / 3),
    )
}

/** Entry animation helper: content fades and expands in once (starts visible when motion is reduced). */
@Composable
fun AppearIn(content: @Composable () -> Unit) {
    val rm = rememberReducedMotion()
    // The initial state equals the reduced flag, so reduced content is visible at once; otherwise
    // it starts hidden and plays the 350 ms fade and expand one time.
    val visibleState = remember { MutableTransitionState(initialState = rm).apply { targetState = true } }
    androidx.compose.animation.AnimatedVisibility(
        visibleState = visibleState,
        enter = fadeIn(tween(350)) + expandVertically(tween(350)),
        exit = fadeOut(),
    ) { content() }
}
