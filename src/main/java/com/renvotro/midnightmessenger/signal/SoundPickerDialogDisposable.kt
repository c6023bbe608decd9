package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult

/** Stops the preview clip when the picker closes. */
internal class SoundPickerDialogDisposable : DisposableEffectResult {
    /**
     * Compose also calls this when the effect restarts on a key change.
     */
    override fun dispose() {
        MidnightSounds.stopPreview()
    }
}
