/*
 * Adapts cropFrameGesture into a pointer input handler. The constructor holds the box size, free
 * mode, callbacks and shared states. Each invocation keeps restarting the gesture loop with those
 * same values.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renvotro.midnightmessenger.signalpilot.CropRect

/** Runs [cropFrameGesture] once for every gesture on the crop frame. */
private class CropFrameInputHandler(
    private val boxW: Float,
    private val boxH: Float,
    private val free: Boolean,
    private val onLive: (CropRect, CropView?) -> Unit,
    private val onDone: (CropRect, CropView?) -> Unit,
    private val viewNow: State<CropView>,
    private val cropNow: State<CropRect>,
    private val gesturing: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits for all pointers to lift before it starts the next gesture.
        awaitEachGesture {
            cropFrameGesture(
                boxW, boxH, free, onLive, onDone, viewNow, cropNow, gesturing,
            )
        }
    }
}
