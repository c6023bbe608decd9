/*
 * Plays one linear 450 ms wiggle beat from 0 to 1, ending snapped back at 0.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** One wiggle beat, then back to rest. */
private suspend fun wiggleSealedLetter(wiggle: Animatable<Float, AnimationVector1D>) {
    // Starting from 0 restarts a beat left mid-way.
    wiggle.snapTo(0f)
    wiggle.animateTo(1f, tween(450, easing = LinearEasing))
    wiggle.snapTo(0f)
}
