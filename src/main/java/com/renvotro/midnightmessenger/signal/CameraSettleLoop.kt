package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis
import com.renvotro.midnightmessenger.ui.AppHaptic
import kotlinx.coroutines.delay
import kotlin.math.max

// The globe's frame loop: each turn awaits one frame and steps the camera. While the camera
// is idle it pauses 28ms between frames; off screen it only polls every 300ms.
internal suspend fun cameraSettleLoop(
    camera: GlobeCamera,
    onScreenNow: MutableState<Boolean>,
    motion: GlobeMotion,
    haptics: (AppHaptic) -> Unit,
    start: MutableLongState,
    budget: MutableIntState,
    camBase: Long,
    bubble: MutableState<GlobeBubble?>,
    clock: MutableLongState,
) {
    // Zero means no previous frame yet, so the next frame's duration is taken as 0.
    var lastFrame = 0L
    var slowFrames = 0
    while (true) {
        if (!onScreenNow.value) {
            // Off screen: reset the frame timing and poll slowly.
            lastFrame = 0L
            delay(300)
            continue
        }
        // Wait for the next frame and use its time stamp.
        withFrameMillis { now ->
            if (start.longValue < 0L) start.longValue = now
            // The first frame after start or after returning on screen counts as 0ms, so the
            // off-screen gap never looks like a slow frame.
            val frameMs = if (lastFrame == 0L) 0L else now - lastFrame
            lastFrame = now
            // Frame-budget governor: sustained slow frames lower the budget, never below 380.
            if (!camera.busy) {
                // only count a frame when not flying
                slowFrames = if (frameMs in 46..140) slowFrames + 1 else max(0, slowFrames - 1)
            }
            // Needs more than 60 slow frames net of the fast ones. Frames during a flight leave
            // the count unchanged.
            if (slowFrames > 60 && budget.intValue > 380) {
                // Cuts the budget to 60%, floored at 380. For example, 1000 becomes 600, then 380
                // (600 × 0.6 = 360, raised to 380). The reset means another 61 net slow frames are
                // needed before the next cut.
                budget.intValue = max(380, (budget.intValue * 0.60f).toInt())
                slowFrames = 0
            }
            // Step the camera; a haptic tick when the step reports arrival.
            if (camera.step(camNow(camBase), if (motion.fanShown) 0f else 0.03f)) {
                haptics(AppHaptic.SELECT)
            }
            // expire bubbles
            val b = bubble.value
            if (b != null && camNow(camBase) > b.until) bubble.value = null
            clock.longValue = now
        }
        // While the camera is idle, pause 28ms before the next frame.
        if (!camera.busy) delay(28)
    }
}
