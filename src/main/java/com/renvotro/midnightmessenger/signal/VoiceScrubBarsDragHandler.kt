/*
 * Turns horizontal drags on the waveform into a fraction held in dragging, so the bars can show
 * the scrub position, and seeks once on release. Length and the seek callback are read through
 * State when the drag ends, so the latest values are used.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.renvotro.midnightmessenger.ui.AppHaptic

/**
 * Horizontal drag on the waveform scrubs: the dragged fraction is tracked while the finger
 * moves and seeked to on release.
 */
private class VoiceScrubBarsDragHandler(
    private val rtl: Boolean,
    private val dragging: MutableState<Float?>,
    private val haptic: (AppHaptic) -> Unit,
    private val length: State<Long>,
    private val seek: State<(Long) -> Unit>,
) : PointerInputEventHandler {
    /**
     * A cancel clears the fraction without seeking or haptic. A normal end with zero length skips
     * the seek but still clears and plays SELECT. Each move consumes its change so parent gestures
     * skip it.
     */
    override suspend fun PointerInputScope.invoke() = detectHorizontalDragGestures(
        onDragStart = { offset -> dragging.value = fractionAt(rtl, offset.x, size.width) },
        onDragEnd = {
            dragging.value?.let { fraction ->
                if (length.value > 0) seek.value(VoicePlayback.seekMs(fraction, length.value))
            }
            dragging.value = null
            haptic(AppHaptic.SELECT)
        },
        onDragCancel = { dragging.value = null },
        onHorizontalDrag = { change, _ ->
            change.consume()
            dragging.value = fractionAt(rtl, change.position.x, size.width)
        },
    )
}
