package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvotro.midnightmessenger.signalpilot.MessageEffect

/**
 * The effect on stage, shared process-wide.
 */
object EffectStage {
    private var next = 0L

    var active by mutableStateOf<ActiveEffect?>(null)
        private set

    fun play(effect: MessageEffect, key: String?, animated: Boolean) {
        // Each play gets a fresh id, so a late finish from an earlier effect cannot clear this
        // one.
        active = ActiveEffect(effect, key, animated, ++next)
    }

    /** Clears the effect, but only while [id] is still the one on stage. */
    fun finish(id: Long) {
        if (active?.id == id) active = null
    }
}
