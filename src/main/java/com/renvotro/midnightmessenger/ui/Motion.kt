/*
 * Holds animation durations, easings and factories that return either an instant snap or no-op, or
 * a real tween, spring or transition, depending on a reduced flag the caller passes in. The enter,
 * exit and standard tweens send their duration through MotionPolicy.durationMillis, while the
 * screen and overlay transitions use fixed millisecond values.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object Motion {
    // Durations (ms).
    const val SHORT_MS = 150
    const val MEDIUM_MS = 220
    const val LONG_MS = 250
    const val PRESS_MS = 90

    // Standard easings.
    val enterEasing: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    val exitEasing: Easing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
    val standardEasing: Easing = FastOutSlowInEasing

    // Scale applied while pressed.
    const val PRESS_SCALE = 0.97f

    /**
     * When reduced is true the value jumps straight to its target; otherwise millis, 220 by
     * default, becomes whatever MotionPolicy.durationMillis returns with its second argument
     * false.
     */
    fun <T> enter(reduced: Boolean, millis: Int = MEDIUM_MS): FiniteAnimationSpec<T> =
        if (reduced) snap() else tween(MotionPolicy.durationMillis(millis, false), easing = enterEasing)

    fun <T> exit(reduced: Boolean, millis: Int = SHORT_MS): FiniteAnimationSpec<T> =
        if (reduced) snap() else tween(MotionPolicy.durationMillis(millis, false), easing = exitEasing)

    fun <T> standard(reduced: Boolean, millis: Int = MEDIUM_MS): FiniteAnimationSpec<T> =
        if (reduced) snap() else tween(MotionPolicy.durationMillis(millis, false), easing = standardEasing)

    // A single spring for the pop animation.
    fun <T> pop(reduced: Boolean): FiniteAnimationSpec<T> =
        if (reduced) snap() else spring(dampingRatio = 0.45f, stiffness = 800f)

    // ── Screen ↔ screen transitions (forward/back aware) ──
    // Incoming enters from the forward edge; outgoing slides out, quieter.
    fun screenTransform(direction: Int, reduced: Boolean): ContentTransform {
        // Reduced motion uses no animation on either side, so the new screen replaces the old one
        // at once.
        if (reduced) return ContentTransform(
            EnterTransition.None, ExitTransition.None,
            sizeTransform = null, targetContentZIndex = 0f,
        )
        // The fade waits 30 ms and then runs 220 ms while the content slides in from a twelfth of
        // its width: with direction 1 and a width of 1200 px it starts at 100 px, and with
        // direction -1 it starts at -100 px.
        val enter: EnterTransition = fadeIn(animationSpec = tween(220, delayMillis = 30, easing = enterEasing))
            .plus(slideInHorizontally(animationSpec = tween(220, easing = enterEasing),
                initialOffsetX = { w -> direction * w / 12 }))
        // The outgoing screen fades in 110 ms, faster than its 150 ms slide, and moves the
        // opposite way by an eighteenth of its width, so direction 1 and width 1200 give -66 px
        // after integer division.
        val exit: ExitTransition = fadeOut(animationSpec = tween(110, easing = exitEasing))
            .plus(slideOutHorizontally(animationSpec = tween(150, easing = exitEasing),
                targetOffsetX = { w -> -direction * w / 18 }))
        return ContentTransform(enter, exit, sizeTransform = null, targetContentZIndex = 0f)
    }

    // ── Overlays (viewers, sheets): quiet fade + scale, never translated. ──
    fun popIn(reduced: Boolean): EnterTransition =
        if (reduced) EnterTransition.None else
            fadeIn(animationSpec = tween(150, easing = enterEasing)) +
                scaleIn(animationSpec = tween(220, easing = enterEasing), initialScale = 0.94f)

    /**
     * Mirrors popIn, but it shrinks only to 0.96 and finishes in 120 ms.
     */
    fun popOut(reduced: Boolean): ExitTransition =
        if (reduced) ExitTransition.None else
            fadeOut(animationSpec = tween(120, easing = exitEasing)) +
                scaleOut(animationSpec = tween(120, easing = exitEasing), targetScale = 0.96f)
}
