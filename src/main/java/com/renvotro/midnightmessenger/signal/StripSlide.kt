package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** Gesture state for sliding along the strip. */
class StripSlide {
    /** Current finger position, null after reset. */
    var finger by mutableStateOf<Offset?>(null)

    /** Release counter. */
    var released by mutableIntStateOf(0)

    /**
     * Clears only the finger; released keeps counting across resets.
     */
    fun reset() {
        finger = null
    }
}
