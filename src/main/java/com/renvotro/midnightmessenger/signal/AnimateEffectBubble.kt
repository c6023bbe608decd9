package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.MessageEffect

/**
 * Shows the chosen effect on the bubble: when still, or when the effect doesn't act on the
 * bubble, the bubble is simply shown at full; otherwise it animates in linearly over 1.4 s.
 */
private suspend fun animateEffectBubble(
    still: Boolean,
    bubble: Animatable<Float, AnimationVector1D>,
    choice: MutableState<MessageEffect>,
) {
    // Still mode and effects that leave the bubble alone skip the motion entirely.
    if (still || !choice.value.actsOnBubble) {
        bubble.snapTo(1f)
        return
    }
    // Start hidden each time, so a replay animates even when the bubble already sits at 1.
    bubble.snapTo(0f)
    bubble.animateTo(1f, tween(1400, easing = LinearEasing))
}
