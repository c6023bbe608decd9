/*
 * Disposal unregisters the lifecycle observer, then ends the stage's active effect only when that
 * effect's key is prefixed by this conversation id.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Leaving the chat stops an effect that belongs to this conversation. */
private class ChatEffectsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val conversationId: String,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        val active = EffectStage.active
        // The trailing bar keeps id "ab" from matching a key for "abc"; when no effect is active,
        // nothing is finished.
        if (active?.key?.startsWith("$conversationId|") == true) EffectStage.finish(active.id)
    }
}
