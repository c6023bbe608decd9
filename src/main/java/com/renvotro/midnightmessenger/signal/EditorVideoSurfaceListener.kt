/*
 * Creates a muted, looping MediaPlayer when the TextureView surface appears and stores it in slot
 * 0 of the shared players array, the slot EditorVideoDisposable also releases. Losing the surface
 * releases both the player and the Surface.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.State
import java.io.File

/** Plays the looping trim preview muted on the TextureView surface. */
internal class EditorVideoSurfaceListener(
    private val players: Array<MediaPlayer?>,
    private val file: File,
    private val trimStart: State<Long>,
) : TextureView.SurfaceTextureListener {
    private var surface: Surface? = null

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        val mp = MediaPlayer()
        mp.setDataSource(file.path)
        mp.setSurface(Surface(st).also { surface = it })
        mp.isLooping = true
        mp.setVolume(0f, 0f)
        // trimStart is read when preparation completes, not when the surface appears.
        mp.setOnPreparedListener { trimStart.value.let { p ->
            mp.seekTo(p.toInt())
            mp.start()
        } }
        // Returning true marks the error as handled, so no completion callback follows.
        mp.setOnErrorListener { _, _, _ -> true }
        mp.prepareAsync()
        players[0] = mp
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        runCatching { players[0]?.release() }
        players[0] = null
        surface?.release()
        surface = null
        // Returning true lets the TextureView release the SurfaceTexture.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
