package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * The shutter's gesture arbitration: tap means photo, hold means record. `latestEnabled` is
 * read after the first press, so a disabled shutter ignores the gesture.
 */
internal suspend fun AwaitPointerEventScope.handleShutterGestures(
    latestEnabled: State<Boolean>,
    onTap: () -> Unit,
    onHoldStart: () -> Unit,
    onHoldEnd: () -> Unit,
) {
    awaitFirstDown(requireUnconsumed = false)
    // When disabled, returns right after the first press without firing any callback.
    if (!latestEnabled.value) return
    val pressedAt = System.currentTimeMillis()
    // True only when every pointer lifted within 300 ms; the verdict itself lives in CameraLooks.
    val releasedEarly = withTimeoutOrNull(300L) {
        // Loops until every pointer is up; if 300 ms pass first, the timeout gives null and
        // releasedEarly is false.
        while (awaitPointerEvent().changes.any { it.pressed }) {}
        true
    } == true
    // Any verdict other than PHOTO is handled as a hold.
    if (CameraLooks.press(System.currentTimeMillis() - pressedAt, releasedEarly, false) == CameraLooks.Press.PHOTO) {
        onTap()
    } else {
        onHoldStart()
        // Recording lasts until every pointer is released.
        while (awaitPointerEvent().changes.any { it.pressed }) {}
        onHoldEnd()
    }
}
