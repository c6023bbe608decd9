/*
 * Shows the system bars again when the owning composable effect is disposed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

public class FullScreenBarsDispose(private val bars: WindowInsetsControllerCompat) :
    DisposableEffectResult {
    override fun dispose() {
        bars.show(WindowInsetsCompat.Type.systemBars())
    }
}
