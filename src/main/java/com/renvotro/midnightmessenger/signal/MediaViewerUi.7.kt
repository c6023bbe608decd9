package com.renvotro.midnightmessenger.signal

import android.graphics.SurfaceTexture
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.delay

private val ViewerHairline = Color(0xFF263347)
private val ViewerBrass = Color(0xFFE6E8EB)
private val ViewerText = Color(0xFFE6E8EB)

// A video surface plus, when [chrome] is shown, a play/stop + seek bar + mute row below it.
@Composable
private fun ViewerVideo(bytes: ByteArray, muted: Boolean, chrome: Boolean, onToggleMute: () -> Unit) {
    val aspect = remember(bytes) { mutableStateOf(16f / 9f) }
    // A one-slot array rather than state, so the surface callbacks and effects share one player
    // without recomposing when it is swapped. Keyed on bytes, so new media gets a fresh slot.
    val mp = remember(bytes) { arrayOfNulls<MediaPlayer>(1) }
    val durationMs = remember(bytes) { mutableIntStateOf(0) }
    val frac = remember(bytes) { mutableFloatStateOf(0f) }
    val playing = remember(bytes) { mutableStateOf(false) }
    // Releases whatever player is current when the bytes change or the viewer leaves composition.
    // After a surface teardown the slot is already null, so nothing is released twice.
    DisposableEffect(bytes) { onDispose { mp[0]?.release() } }
    // Apply the live mute state to the player.
    LaunchedEffect(muted, mp[0]) {
        mp[0]?.let { p -> runCatching { if (muted) p.setVolume(0f, 0f) else p.setVolume(1f, 1f) } }
    }
    // Keep the seek bar + play/pause icon tracking the player.
    LaunchedEffect(bytes) {
        while (true) {
            mp[0]?.let { p ->
                runCatching {
                    val d = durationMs.intValue
                    // Progress as a 0..1 fraction, e.g. 30000 ms into 120000 ms gives 0.25. It is
                    // skipped until a positive duration is known, which avoids dividing by zero.
                    if (d > 0) frac.floatValue = p.currentPosition.toFloat() / d
                    playing.value = p.isPlaying
                }
            }
            // Polls four times a second. After a tap, the play icon catches up within one tick.
            delay(250L)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                            // Any setup failure is swallowed, so the view just shows no video.
                            runCatching {
                                val p = MediaPlayer()
                                mp[0] = p
                                // Feeds the in-memory video to the player.
                                p.setDataSource(object : MediaDataSource() {
                                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                                        // -1 tells the player the stream has ended.
                                        if (position >= bytes.size) return -1
                                        // Safe narrowing, since position is below bytes.size,
                                        // which is an Int.
                                        val start = position.toInt()
                                        // Clamps the last read to the bytes left, e.g. 100 bytes
                                        // from the end with size 4096 copies 100.
                                        val count = minOf(size, bytes.size - start)
                                        System.arraycopy(bytes, start, buffer, offset, count)
                                        return count
                                    }

                                    override fun getSize(): Long = bytes.size.toLong()

                                    // Nothing to free; the byte array is only read here.
                                    override fun close() {}
                                })
                                p.setSurface(Surface(surface))
                                // Once prepared, take over the video's shape and length and start playing.
                                p.setOnPreparedListener { player ->
                                    if (player.videoWidth > 0 && player.videoHeight > 0) {
                                        aspect.value = player.videoWidth.toFloat() / player.videoHeight
                                    }
                                    // A non-positive duration leaves progress and seeking disabled
                                    // through their d > 0 checks.
                                    durationMs.intValue = player.duration
                                    if (muted) player.setVolume(0f, 0f) else player.setVolume(1f, 1f)
                                    player.start()
                                }
                                // Returns at once; playback starts from the prepared listener.
                                p.prepareAsync()
                            }
                        }

                        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                            mp[0]?.release()
                            mp[0] = null
                            // true lets the TextureView release the texture itself. The player is
                            // released first so it stops drawing into it.
                            return true
                        }

                        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(aspect.value),
        )
        if (chrome) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val playLabel = stringResource(
                    if (playing.value) R.string.chat_media_stop else R.string.chat_media_play,
                )
                IconButton(
                    onClick = {
                        mp[0]?.let { p ->
                            runCatching {
                                if (p.isPlaying) p.pause() else p.start()
                            }
                        } ?: Unit
                    },
                    modifier = Modifier.semantics {
                        contentDescription = playLabel
                    },
                ) {
                    Icon(
                        if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null, tint = ViewerText,
                    )
                }
                Slider(
                    value = frac.floatValue,
                    onValueChange = { v ->
                        frac.floatValue = v
                        mp[0]?.let { p ->
                            val d = durationMs.intValue
                            // Maps the fraction back to milliseconds, e.g. 0.5 of 120000 seeks to
                            // 60000.
                            if (d > 0) runCatching { p.seekTo((v * d).toInt()) }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(
                        thumbColor = ViewerBrass,
                        activeTrackColor = ViewerBrass,
                        inactiveTrackColor = ViewerHairline,
                    ),
                )
                val name = stringResource(
                    if (muted) R.string.media_sound_off else R.string.media_sound_on
                )
                IconButton(
                    onClick = onToggleMute,
                    modifier = Modifier.semantics {
                        stateDescription = name
                        contentDescription = name
                    },
                ) {
                    Icon(
                        if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = null, tint = ViewerText,
                    )
                }
            }
        }
    }
}
