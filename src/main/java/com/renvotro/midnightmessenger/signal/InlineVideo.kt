package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AttachmentRef
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Short videos play IN the bubble, the way photos do. A snap starts itself
 * when it has scrolled into view — one at a time, muted and looping.
 * Tapping it brings the sound up; the full player stays one more tap away.
 *
 * What plays is the attachment's bytes, held in memory only while playing
 * and zeroed when the player goes away.
 */

private val InlineInk = Color(0xFFE6E8EB)

private val InlineScrim = Color(0xFF0F1620).copy(alpha = 0.6f)

/**
 * Whether the player may start itself: decided per message (a view-once
 * snap never does) and by the device's motion and saver settings.
 */
@Composable
fun rememberInlineVideo(ref: AttachmentRef, viewOnce: Boolean): Boolean {
    val context = LocalContext.current
    val reducedMotion = rememberReducedMotion()

    // Battery and data saver are read only when the id or the motion setting changes, so toggling
    // them while this bubble stays composed has no effect until one of those keys changes.
    return remember(ref.id, reducedMotion) {
        InlineVideoRules.autoplays(
            mime = ref.mime,
            durationMs = ref.durationMs,
            size = ref.size,
            viewOnce = viewOnce,
            reduceMotion = reducedMotion,
            batterySaver = MessageEffectSettings.batterySaver(context),
            dataSaver = InlineVideoFocus.dataSaver(context)
        )
    }
}

@Composable
fun InlineShortVideo(
    ref: AttachmentRef,
    bitmap: Bitmap?,
    durationLabel: String,
    onOpen: () -> Unit
) {
    val context = LocalContext.current

    var visible by remember(ref.id) { mutableStateOf(false) }
    val engaged by InlineVideoFocus.playing.collectAsState()
    // Both are needed. A snap that holds the slot but has scrolled off, or is on screen without
    // the slot, stays still.
    val started = visible && engaged == ref.id
    var muted by remember(ref.id) { mutableStateOf(true) }
    var bytes by remember(ref.id) { mutableStateOf<ByteArray?>(null) }
    var failed by remember(ref.id) { mutableStateOf(false) }

    // Only one snap plays at a time: an on-screen snap claims the free slot
    // unless it failed or was opened full screen; scrolling away gives the
    // slot back.
    var opened by remember(ref.id) { mutableStateOf(false) }

    // Keyed on the slot as well, so when another snap lets go, every visible snap runs again and
    // the first to claim it wins.
    LaunchedEffect(visible, engaged) {
        // A failed or opened snap never reclaims here. Failure is remembered for this id, while
        // the opened flag is cleared below once it scrolls out of view.
        if (visible && engaged == null && !failed && !opened) InlineVideoFocus.claim(ref.id)
        if (!visible) {
            InlineVideoFocus.release(ref.id)
            opened = false
        }
    }

    // Leaving for the full viewer gives the slot back too.
    val openSnap = {
        opened = true
        InlineVideoFocus.release(ref.id)
        onOpen()
    }

    // Leaving composition while still on screen would otherwise keep the slot held and stop every
    // other snap from starting.
    DisposableEffect(ref.id) {
        onDispose { InlineVideoFocus.release(ref.id) }
    }

    // Read the bytes only once the snap plays, and forget them the moment
    // it stops.
    LaunchedEffect(started) {
        // The null check keeps a second run with started still true from reading the attachment
        // again.
        if (started && bytes == null) {
            val buffer = withContext(Dispatchers.IO) {
                SignalMessaging.attachmentBytes(context, ref.id)
            }

            // Nothing to play: hand the slot back.
            if (buffer == null) {
                // Marking it failed stops the claim above from retrying and fetching again on the
                // next slot change.
                failed = true
                InlineVideoFocus.release(ref.id)
            }

            bytes = buffer
        }

        if (!started) {
            // Dropping the buffer removes the player from the tree, whose dispose zeroes it. The
            // mute reset means the next start is silent again.
            bytes = null
            muted = true
        }
    }

    // The snap's own frame sets the space ahead of time, like a picture's.
    val ratio = bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: (16f / 9f)
    val showing = started && bytes != null
    val playSound = stringResource(R.string.inline_video_play_sound)
    val openSnapLabel = stringResource(R.string.inline_video_open)
    val mutedLabel = stringResource(R.string.inline_video_muted)
    val videoNoun = stringResource(R.string.chat_preview_video)

    // The click label follows the same rule the tap uses, so screen readers announce what a tap
    // will actually do.
    val primary = if (showing && muted) playSound else openSnapLabel

    val onTap: () -> Unit = {
        when (InlineVideoRules.tap(showing, muted)) {
            InlineVideoRules.Tap.SOUND_ON -> {
                muted = false
            }
            InlineVideoRules.Tap.OPEN_FULL_SCREEN -> openSnap()
        }
    }

    // One interactive layer for the whole bubble.
    Box(
        Modifier.fillMaxWidth().aspectRatio(ratio)
            .onGloballyPositioned {
                // Counts as visible once at least half of it is on screen.
                val b = it.boundsInWindow()
                // Window bounds are clipped, so a 400 px tall snap with 150 px showing is not
                // visible. The height check keeps a zero-height layout from passing as 0 >= 0.
                visible = it.size.height > 0 && (b.bottom - b.top) >= it.size.height * 0.5f
            }
            .clickable(onClickLabel = primary, onClick = onTap)
            .semantics {
                contentDescription = listOfNotNull(
                    videoNoun,
                    durationLabel,
                    mutedLabel.takeIf { showing && muted }
                ).joinToString(", ")

                customActions = buildList {
                    // Offered only while it would change something, matching the tap.
                    if (showing && muted) add(CustomAccessibilityAction(playSound) { muted = false; true })
                    add(CustomAccessibilityAction(openSnapLabel) { openSnap(); true })
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Re-checked and forced with !! because a delegated var cannot be smart cast.
        if (showing && bytes != null) {
            InlineMemoryVideo(
                bytes = bytes!!,
                muted = muted,
                onSoundEnded = { muted = true },
                onError = { failed = true; InlineVideoFocus.release(ref.id) },
                modifier = Modifier.fillMaxWidth().aspectRatio(ratio)
            )
        } else if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth()
            )
        }

        if (!showing) {
            // No play button: the bubble IS the snap. A small pill shows the
            // duration so "why isn't this moving" has an answer.
            Surface(
                color = InlineScrim,
                shape = RoundedCornerShape(20.dp)
            ) {
                Text(
                    text = "▶  $durationLabel",
                    color = InlineInk,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }
        } else {
            // The smallest honest indicator of the sound state. One icon,
            // bottom-end, out of the way.
            val soundIcon = if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp
            Icon(
                imageVector = soundIcon,
                contentDescription = null,
                tint = InlineInk,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .background(InlineScrim, CircleShape)
                    .padding(6.dp)
                    .size(18.dp)
            )
        }
    }
}

/**
 * Plays the buffer from memory. The player is stopped and released when the
 * surface or the composition goes away, and the buffer is zeroed on dispose.
 */
@Composable
private fun InlineMemoryVideo(
    bytes: ByteArray,
    muted: Boolean,
    modifier: Modifier,
    onSoundEnded: () -> Unit,
    onError: () -> Unit
) {
    // A one-slot holder lets the surface listener, created once, share the player with both
    // effects. Keying on the buffer gives each new buffer a fresh slot.
    val player = remember(bytes) { arrayOfNulls<MediaPlayer>(1) }
    val surface = remember(bytes) { arrayOfNulls<android.view.Surface>(1) }
    // The listener closures outlive recompositions, so they read these instead of the values
    // captured when they were built.
    val currentMuted by rememberUpdatedState(muted)
    val currentOnSoundEnded by rememberUpdatedState(onSoundEnded)

    DisposableEffect(bytes) {
        onDispose {
            // The player is stopped and released before the buffer it was built from is zeroed.
            player[0]?.let {
                runCatching { it.stop() }
                it.release()
            }
            player[0] = null
            surface[0]?.release()
            surface[0] = null
            bytes.fill(0)
        }
    }

    // This also runs first on composition, usually before the surface exists, when the slot is
    // still empty. The initial volume is set at creation instead.
    LaunchedEffect(muted) {
        // Unmuting rewinds so the sound plays from the start, once;
        // muted playback loops.
        runCatching {
            player[0]?.apply {
                val volume = if (muted) 0f else 1f
                setVolume(volume, volume)
                isLooping = muted
                if (!muted) {
                    seekTo(0)
                    start()
                } else if (!isPlaying) {
                    start()
                }
            }
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextureView(context).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                        runCatching { InMemoryMedia.player(bytes) }
                            .onSuccess { created ->
                                player[0] = created
                                // Failing to set the attributes does not stop playback.
                                runCatching {
                                    created.setAudioAttributes(
                                        AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                            .build()
                                    )
                                }
                                surface[0]?.release()
                                val output = Surface(texture)
                                surface[0] = output
                                created.setSurface(output)
                                created.isLooping = true
                                val volume = if (currentMuted) 0f else 1f
                                created.setVolume(volume, volume)
                                created.setOnPreparedListener { it.start() }
                                // With looping on, completion never fires. It only comes after an
                                // unmuted pass, and reporting it flips muted back, which restarts
                                // the loop.
                                created.setOnCompletionListener {
                                    // The sound has played through once.
                                    if (!currentMuted) {
                                        currentOnSoundEnded()
                                    }
                                }
                                // Returning true marks the error handled, so MediaPlayer does not
                                // also call the completion listener.
                                created.setOnErrorListener { _, _, _ ->
                                    onError()
                                    true
                                }
                                runCatching { created.prepareAsync() }
                                    .onFailure { onError() }
                            }.onFailure {
                                onError()
                            }
                    }

                    override fun onSurfaceTextureSizeChanged(
                        texture: SurfaceTexture,
                        width: Int,
                        height: Int
                    ) = Unit

                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                        player[0]?.let {
                            runCatching { it.stop() }
                            it.release()
                        }
                        player[0] = null
                        surface[0]?.release()
                        surface[0] = null
                        // True lets TextureView release the SurfaceTexture itself.
                        return true
                    }

                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
                }
            }
        }
    )
}
