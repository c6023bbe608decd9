package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.renvotro.midnightmessenger.translate.BubbleTranslation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Flips a translated bubble: turns it edge-on, calls onFlip, then turns it back from the
// other side. With reduced motion it only resets the turn and calls onFlip.
private fun flipBubbleTranslation(
    translation: BubbleTranslation,
    scope: CoroutineScope,
    reduceMotion: Boolean,
    turn: Animatable<Float, AnimationVector1D>,
    onFlip: () -> Unit,
) {
    if (!translation.canFlip) return
    scope.launch {
        if (reduceMotion) {
            // Clears any leftover turn so the bubble sits flat.
            turn.snapTo(0f)
            onFlip()
        } else {
            turn.animateTo(90f, animationSpec = tween(140))
            // Called at 90 degrees, where the bubble is edge-on, so the content swap is never
            // seen.
            onFlip()
            // 90 and -90 both show the bubble edge-on, so this jump is invisible and the new side
            // turns in rather than unwinding back.
            turn.snapTo(-90f)
            turn.animateTo(0f, animationSpec = tween(140))
        }
    }
}
