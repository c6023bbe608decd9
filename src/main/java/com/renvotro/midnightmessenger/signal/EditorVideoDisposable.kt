/*
 * On disposal, releases the player in slot 0 of the shared array and clears that slot, so no stale
 * player remains.
 */
package com.renvotro.midnightmessenger.signal

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class EditorVideoDisposable(
    private val scope: DisposableEffectScope,
    private val players: Array<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { players[0]?.release() }
        players[0] = null
    }
}
