package com.renvotro.midnightmessenger.mesh

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renvotro.midnightmessenger.ui.AppHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The panic-wipe confirmation gesture: press and hold ~3 s to fill the
 * progress and pop confirm, release early to cancel and reset the progress.
 * Does nothing while busy.
 */
internal suspend fun PointerInputScope.panicWipePointerInput(
    busy: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    haptics: (AppHaptic) -> Unit,
    progress: MutableState<Float>,
    confirm: MutableState<Boolean>,
) {
    // Busy is checked once when this input block starts, not on each press.
    if (busy.value) return
    detectTapGestures(
        onPress = {
            val job = coroutineScope.launch {
                val total = 3000
                val start = System.currentTimeMillis()
                while (progress.value < 1f) {
                    // Progress is elapsed time over 3000 ms, capped at 1: a 1500 ms hold gives
                    // 0.5.
                    progress.value = ((System.currentTimeMillis() - start) / total.toFloat()).coerceAtMost(1f)
                    delay(16)
                }
                // Reached only after a full 3000 ms hold; an earlier release cancels the job
                // first.
                haptics(AppHaptic.LONG_PRESS)
                confirm.value = true
            }
            tryAwaitRelease()
            job.cancel()
            progress.value = 0f
        },
    )
}
