/*
 * Supplies Compose modifiers for press scaling, a one-time highlight sweep and a fade-and-scale
 * entrance, and each one checks rememberReducedMotion to jump straight to its end state instead of
 * animating. pressFeedback gives a single MutableInteractionSource to both pressScale and
 * combinedClickable, so the scale follows the press state that the clickable reports.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.ripple
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role

/** Press feedback: subtle scale + ripple, optional haptic, semantics and optional long press. */
fun Modifier.pressFeedback(
    enabled: Boolean = true,
    haptic: HapticFeedbackType? = null,
    role: Role? = null,
    onClickLabel: String? = null,
    onLongClickLabel: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val hapticFeedback = LocalHapticFeedback.current
    // The handlers read these updated states when they run, so they call the newest callbacks even
    // if the click handler was built during an earlier composition.
    val latestLong by rememberUpdatedState(onLongClick)
    val latestClick by rememberUpdatedState(onClick)
    // A long-click handler is passed only when onLongClick is non-null. Haptic feedback fires only
    // on a plain click, before onClick.
    pressScale(interaction).combinedClickable(
        interactionSource = interaction,
        indication = ripple(),
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onLongClickLabel = onLongClickLabel,
        onLongClick = onLongClick?.let { { latestLong?.invoke() } },
        onClick = {
            haptic?.let(hapticFeedback::performHapticFeedback)
            latestClick()
        }
    )
}

/** Lightweight press scale without ripple, for cards/containers. */
fun Modifier.pressScale(
    interactionSource: androidx.compose.foundation.interaction.InteractionSource,
    pressedScale: Float = 0.97f
): Modifier = composed {
    val referenceMotion = rememberReducedMotion()
    val pressed by interactionSource.collectIsPressedAsState()
    // The target scale comes from MotionPolicy.pressScale, using the pressed state, the
    // reduced-motion flag and pressedScale (0.97 by default).
    val targetScale = MotionPolicy.pressScale(pressed, referenceMotion, pressedScale)
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = if (referenceMotion) {
            snap()
        } else {
            tween(durationMillis = 90, easing = Motion.standardEasing)
        },
        label = "press-scale"
    )
    // Scaling happens in the graphics layer, so layout size and neighbours stay the same.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/**
 * Unlock shimmer: a single soft highlight sweeps across the content once.
 * Drawn over the content; inactive = no overlay.
 */
fun Modifier.unlockShimmer(play: Boolean, onFinished: () -> Unit = {}): Modifier = composed {
    val referenceMotion = rememberReducedMotion()
    val latestFinished by rememberUpdatedState(onFinished)
    // The progress starts at 1, which counts as idle, so no overlay is drawn until a sweep runs.
    val progress = remember { Animatable(1f) }
    // A change to play or referenceMotion cancels a running sweep, and onFinished is then not
    // called for the cancelled run.
    LaunchedEffect(play, referenceMotion) {
        if (!play) {
            progress.snapTo(1f)
        } else if (referenceMotion) {
            // Under reduced motion the sweep is skipped, but finish is still reported.
            progress.snapTo(1f)
            latestFinished()
        } else {
            // The progress snaps back to 0 so that every play restarts the full sweep.
            progress.snapTo(0f)
            progress.animateTo(1f, tween(durationMillis = 900, easing = LinearEasing))
            latestFinished()
        }
    }
    drawWithContent {
        drawContent()
        if (progress.value < 1f) {
            val width = size.width
            val height = size.height
            val p = progress.value
            val sweep = width * 1.8f
            // For width 100, the sweep is 180 and the centre moves from -40 to 140. With a half
            // band of 25, the band starts at -65..-15 and ends at 115..165, so it is off the
            // content at both ends.
            val center = -width * 0.4f + sweep * p
            val bandHalf = width * 0.25f
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.22f),
                        Color.Transparent
                    ),
                    start = Offset(center - bandHalf, 0f),
                    end = Offset(center + bandHalf, height)
                )
            )
        }
    }
}

/**
 * Dialog/sheet entrance pop: fade + scale from 0.94 to 1.0. Reduced motion = instant.
 */
fun Modifier.dialogPopIn(): Modifier = composed {
    val reducedMotion = rememberReducedMotion()
    // The start value is fixed on first composition, and under reduced motion a start of 1 makes
    // the effect a no-op.
    val progress = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // The effect runs only once per entry into composition.
    LaunchedEffect(Unit) {
        if (progress.value < 1f) {
            progress.animateTo(1f, Motion.enter(false, 220))
        }
    }
    graphicsLayer {
        val p = progress.value
        // At p=1 the layer keeps its defaults. At p=0.5 the alpha is 0.5 and the scale is 0.97.
        if (p < 1f) {
            alpha = p
            val s = 0.94f + 0.06f * p
            scaleX = s
            scaleY = s
        }
    }
}
