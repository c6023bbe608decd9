/*
 * Sets the shared sealSkipped flag on the first pointer event with any pointer down, then stops
 * listening. It returns at once if the flag is already set. Watching the Initial pass sees events
 * before child elements, and nothing is consumed, so the press still reaches them.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Marks the seal as skipped on the first press, watched on the initial pass. */
internal class SealSkipHandler(private val sealSkipped: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            if (sealSkipped.value) return@awaitPointerEventScope
            while (true) {
                val ev = awaitPointerEvent(PointerEventPass.Initial)
                if (ev.changes.any { it.pressed }) sealSkipped.value = true
                // Also ends the loop when the flag was set elsewhere, but only after the next
                // event arrives.
                if (sealSkipped.value) break
            }
        }
    }
}
