/*
 * Handles presses and taps on the tour. A press sets held to true until the finger lifts, and a
 * tap moves to the previous or next slide depending on where it lands. After a press, held goes
 * back to startPaused rather than false, so a tour that began paused stays paused after the hold
 * ends.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class TapHandler(
    private val startPaused: Boolean,
    private val held: MutableState<Boolean>,
    private val note: MutableState<String?>,
    private val index: MutableIntState,
    private val progress: MutableFloatState,
    private val slides: List<WelcomeTour.Slide>,
    private val coroutineScope: CoroutineScope,
    private val closing: MutableState<Boolean>,
    private val reduced: Boolean,
    private val enter: Animatable<Float, AnimationVector1D>,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // On a 900 px wide area, a tap at x 250 is below 300 and goes back, while a tap at x 300
        // or beyond goes forward. tryAwaitRelease reports whether the press ended normally, but
        // its result is ignored, so a cancelled press also restores held.
        detectTapGestures(
            // Holding pauses the tour until release
            onPress = {
                held.value = true
                tryAwaitRelease()
                held.value = startPaused
            },
            // Taps on the left third go back, anywhere else goes forward
            onTap = { offset ->
                if (offset.x < size.width / 3f) back(note, index, progress)
                else next(slides, note, index, progress, coroutineScope, closing, reduced, enter, onClose)
            },
        )
    }
}
