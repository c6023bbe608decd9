package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult

/** Zeroes the backup key when the effect is disposed. */
private class KeyWipeEffect(
    private val key: ByteArray,
) : DisposableEffectResult {
    /**
     * Overwrites the caller's array in place, so every holder of this key sees zeros afterwards.
     */
    override fun dispose() {
        key.fill(0)
    }
}
