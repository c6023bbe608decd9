package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

/** Runs the refit animation from 0 to 1 over 240 ms. The from-crop is cleared once the settle finishes. */
internal suspend fun animateRefit(refit: Animatable<Float, AnimationVector1D>, refitFromDelegate: MutableState<CropView?>) {
    // Restarting at 0 replays the settle even when a previous refit left the value at 1.
    refit.snapTo(0f)
    refit.animateTo(1f, tween(240))
    // Skipped if cancelled mid-animation, since animateTo then throws and the from-crop stays set.
    refitFromDelegate.value = null
}
