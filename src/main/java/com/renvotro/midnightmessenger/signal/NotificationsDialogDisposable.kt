/*
 * Calls MidnightSounds.stopPreview when the disposable effect that returned this result is
 * disposed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult

private class NotificationsDialogDisposable : DisposableEffectResult {
    override fun dispose() {
        MidnightSounds.stopPreview()
    }
}
