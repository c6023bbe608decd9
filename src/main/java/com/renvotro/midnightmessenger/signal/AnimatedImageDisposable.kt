package com.renvotro.midnightmessenger.signal

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import androidx.compose.runtime.DisposableEffectResult

/** A [DisposableEffectResult] that stops the animation drawable when the composable leaves. */
internal class AnimatedImageDisposable(private val drawable: Drawable) : DisposableEffectResult {
    /**
     * Drawables that are not animated are left alone, since there is nothing to stop.
     */
    override fun dispose() {
        (drawable as? AnimatedImageDrawable)?.stop()
    }
}
