package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AttachmentRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One voice note at a time.
 *
 * Every bubble currently on screen reports itself through [shownChanged], so the controller
 * can tell whether the note being played is still visible.
 *
 * Wraps a [SignalVoicePlayer] and exposes its playback state as observable Compose state.
 */
class VoicePlaybackController(private val context: Context) {

    private val player = SignalVoicePlayer(context)

    var currentId: String? by mutableStateOf<String?>(null)
        private set

    var playing: Boolean by mutableStateOf(false)
        private set

    var positionMs: Long by mutableLongStateOf(0L)
        private set

    var durationMs: Long by mutableLongStateOf(0L)
        private set

    var speed: Float by mutableFloatStateOf(VoicePlayback.storedSpeed(context))
        private set

    /** `attachmentId` to user-facing message; cleared when another note loads. */
    var problem: Pair<String, String>? by mutableStateOf<Pair<String, String>?>(null)
        private set

    /** How many live bubbles currently show each attachment id. */
    private val shown = mutableStateMapOf<String, Int>()

    init {
        // The saved speed is applied before any note loads, so the first play matches the chip.
        player.speed = speed
    }

    /**
     * With no current note this reads as shown.
     */
    val currentShown: Boolean get() = currentId?.let { (shown[it] ?: 0) > 0 } ?: true

    fun shownChanged(id: String, delta: Int) {
        val next = (shown[id] ?: 0) + delta
        // Counts reaching zero or below are removed, so the map only holds ids still on screen.
        if (next <= 0) shown.remove(id) else shown[id] = next
    }

    /**
     * This also requires the player to still hold audio, so an unloaded note is reloaded instead
     * of resumed.
     */
    fun isCurrent(id: String) = currentId == id && player.isLoaded

    /** Starts, or pauses/resumes, the note that bubble holds. */
    suspend fun toggle(ref: AttachmentRef) {
        if (isCurrent(ref.id)) {
            if (playing) pause() else resume()
        } else if (load(ref)) {
            resume()
        }
    }

    /** Moves [ref]'s note to [ms], loading it first if it is not the current one. */
    suspend fun seek(ref: AttachmentRef, ms: Long) {
        if (isCurrent(ref.id)) {
            player.seekTo(ms)
            // The position is clamped to durationMs, which may come from the attachment's record
            // rather than the decoder.
            positionMs = ms.coerceIn(0, durationMs)
        } else if (load(ref)) {
            player.seekTo(ms)
            positionMs = ms.coerceIn(0, durationMs)
        }
    }

    fun pause() {
        player.pause()
        playing = false
        // The position is read back after pausing so the rail stays where audio actually stopped.
        positionMs = player.positionMs
    }

    fun resume() {
        // Starting playback can throw; report it on the note instead of crashing the tap handler.
        val started = runCatching { player.resume(); true }.getOrDefault(false)
        // The note counts as playing only if resume did not throw and the player still holds a
        // note.
        playing = started && player.isLoaded
        if (!started) currentId?.let { problem = it to context.getString(R.string.chat_media_play_failed) }
    }

    fun cycleSpeed() {
        speed = VoicePlayback.next(speed)
        VoicePlayback.saveSpeed(context, speed)
        player.speed = speed
    }

    /** Pulls the elapsed position while playing. */
    fun tick() {
        if (playing && player.isLoaded) positionMs = player.positionMs
    }

    private var generation = 0

    /**
     * Stops any playing note and invalidates every load launched so far.
     *
     * Bumping [generation] makes a [load] still fetching bytes discard its result.
     */
    fun stop() {
        generation++
        unload()
    }

    private fun unload() {
        player.stop()
        currentId = null
        playing = false
        positionMs = 0L
        durationMs = 0L
    }

    /**
     * Loads [ref] as [currentId], unloading whatever was playing. Returns whether it is now
     * loaded; otherwise [problem] says why, unless the load was superseded.
     */
    private suspend fun load(ref: AttachmentRef): Boolean {
        unload()
        // Unload first, then take the token after incrementing. Any earlier load still fetching
        // then sees a different generation and backs off.
        val token = ++generation
        val bytes = withContext(Dispatchers.IO) {
            SignalMessaging.attachmentBytes(context, ref.id)
        }
        // A stop or newer load may have happened while we were off the main thread; a stale
        // result must neither start audio nor claim the player.
        if (token != generation) return false
        if (bytes == null) {
            problem = ref.id to context.getString(R.string.chat_media_not_on_phone)
            return false
        }
        try {
            player.load(bytes) {
                // Playback finished on its own: unload if this note is still the current one.
                if (currentId == ref.id) unload()
            }
            // currentId is set only after the player accepts the bytes, so a decode failure leaves
            // no note current.
            currentId = ref.id
            // Prefer the decoder's duration. Fall back to the attachment's recorded duration, then
            // to 0 when neither is known.
            val fetched = player.durationMs.takeIf { it > 0 } ?: ref.durationMs ?: 0L
            durationMs = fetched
            positionMs = 0L
            problem = null
        } catch (exception: Throwable) {
            // A file that cannot be decoded is reported on the note rather than crashing.
            problem = ref.id to context.getString(R.string.chat_media_play_failed)
            return false
        }
        return true
    }
}
