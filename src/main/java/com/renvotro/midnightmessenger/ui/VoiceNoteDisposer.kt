package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.renvotro.midnightmessenger.media.VoiceNoteSession

/**
 * Removes the lifecycle observer and closes the [VoiceNoteSession] when the hosting
 * composition leaves the tree.
 */
class VoiceNoteDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val session: VoiceNoteSession
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the session closes, so later lifecycle events no longer
        // reach it.
        owner.lifecycle.removeObserver(observer)
        session.close()
    }
}
