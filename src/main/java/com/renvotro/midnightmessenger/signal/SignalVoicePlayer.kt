package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.media.MediaPlayer

/**
 * Plays loaded voice clips through one [MediaPlayer] over a [ByteArrayMediaDataSource], so the
 * clip never becomes a file.
 *
 * One clip is loaded at a time ([load]); [resume]/[pause]/[seekTo] drive it, and [speed] is
 * applied to the live clip when it changes and on every [resume]. [onDone] fires when a clip
 * completes naturally. Releases on [stop].
 */
class SignalVoicePlayer(private val context: Context) {
    private var player: MediaPlayer? = null

    /**
     * The user's chosen speed, applied to the live [MediaPlayer] when it changes mid-clip
     * and on every [resume] after. Normalised by VoicePlayback.normalize.
     */
    var speed: Float = 1f
        set(value) {
            field = VoicePlayback.normalize(value)
            player?.let {
                // Setting non-zero speed on a paused MediaPlayer starts it, so a paused clip only
                // stores the speed and picks it up on [resume].
                if (isPlaying) {
                    it.playbackParams = it.playbackParams
                        .allowDefaults().setSpeed(field).setPitch(1f)
                }
            }
        }

    init {
        SignalVoiceRecorder.sweepStale(context)
    }

    val isLoaded get() = player != null

    /**
     * MediaPlayer getters throw in some states; these read as not playing, 0 ms, 0 ms instead.
     */
    val isPlaying: Boolean get() = player?.let { runCatching { it.isPlaying }.getOrDefault(false) } ?: false

    val positionMs: Long get() = player?.let { runCatching { it.currentPosition.toLong() }.getOrDefault(0L) } ?: 0L

    val durationMs: Long get() = player?.let { runCatching { it.duration.toLong().coerceAtLeast(0) }.getOrDefault(0L) } ?: 0L

    /** Load [bytes] and play. [onDone] fires on natural completion, not on [stop]. */
    fun play(bytes: ByteArray, onDone: () -> Unit) {
        load(bytes, onDone)
        resume()
    }

    /**
     * Load [bytes] WITHOUT starting playback; call [resume] to start. [onDone] fires on natural
     * completion, not on [stop].
     */
    fun load(bytes: ByteArray, onDone: () -> Unit) {
        stop()
        // An MP4 file opens with a box whose bytes 4..7 read "ftyp" (bytes 0..3 are the box size),
        // so anything else is rejected before a player is built.
        require(bytes.size > 12 && String(bytes, 4, 4, Charsets.US_ASCII) == "ftyp") {
            "not an MP4 audio clip"
        }
        val next = MediaPlayer()
        try {
            next.setDataSource(ByteArrayMediaDataSource(bytes))
            next.setOnCompletionListener {
                // The identity check ignores a late completion from a replaced player. stop() runs
                // first, so [onDone] already sees isLoaded false.
                if (player === next) { stop(); onDone() }
            }
            next.prepare()
        } catch (e: Exception) {
            // On failure, [player] stays null because stop() already cleared it.
            next.release()
            throw e
        }
        player = next
    }

    /** Start/continue a loaded clip at the chosen [speed] (no-op when nothing is loaded). */
    fun resume() {
        val p = player ?: return
        p.playbackParams = p.playbackParams.allowDefaults().setSpeed(speed).setPitch(1f)
        if (!p.isPlaying) p.start()
    }

    fun pause() { player?.let { if (runCatching { it.isPlaying }.getOrDefault(false)) it.pause() } }

    /**
     * An unknown duration (0) clamps every seek to 0.
     */
    fun seekTo(ms: Long) { player?.seekTo(ms.coerceIn(0, durationMs), MediaPlayer.SEEK_CLOSEST) }

    fun stop() {
        // stop() can throw in states where release() is still valid, so release always runs.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
    }
}
