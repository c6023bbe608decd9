package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.renvotro.midnightmessenger.personalai.PersonalAi

/**
 * A [DisposableEffectResult] that releases the Personal AI engine when the screen leaves
 * composition.
 */
class PersonalAiReleaseOnDispose(private val context: Context) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the engine is freed with the screen.
     */
    override fun dispose() {
        PersonalAi.releaseEngine(context)
    }
}
