/*
 * Unregisters a touch-exploration listener from the accessibility manager when its Compose effect
 * ends; with a null manager, dispose does nothing.
 */
package com.renvotro.midnightmessenger.signal

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

class ScreenReaderDisposeResult(
    private val manager: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
