/*
 * Sums horizontal movement across one drag gesture and, on release, turns a large enough swipe
 * into a slide change through next or back. The running total is a local variable in invoke and is
 * reset at each drag start, so it lasts only as long as this pointer-input coroutine.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class DragHandler(
    private val slides: List<WelcomeTour.Slide>,
    private val note: MutableState<String?>,
    private val index: MutableIntState,
    private val progress: MutableFloatState,
    private val coroutineScope: CoroutineScope,
    private val closing: MutableState<Boolean>,
    private val reduced: Boolean,
    private val enter: Animatable<Float, AnimationVector1D>,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var drag = 0f
        // No cancel callback is given, so a cancelled drag never reaches onDragEnd and changes no
        // slide.
        detectHorizontalDragGestures(
            onDragStart = { drag = 0f },
            // A swipe past the threshold changes the slide
            onDragEnd = {
                when {
                    // A negative total is a leftward swipe. A total of −120 goes forward, and any
                    // total from −80 through 80 does nothing.
                    drag < -80f -> next(slides, note, index, progress, coroutineScope, closing, reduced, enter, onClose)
                    // back receives only note, index and progress, while next also gets closing,
                    // enter and onClose.
                    drag > 80f -> back(note, index, progress)
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                drag += dragAmount
            },
        )
    }
}
