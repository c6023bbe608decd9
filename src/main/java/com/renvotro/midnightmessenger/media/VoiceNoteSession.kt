/*
 * Drives a voice-note screen as a state machine whose output is the VoiceUiState flow. record goes
 * through STARTING to RECORDING, stopRecording goes through SAVING to READY once the capture is
 * staged, startPlayback goes through LOADING to PLAYING, and addToDraft goes through SAVING to
 * SAVED. Coroutines run on Dispatchers.Main.immediate, and only staging, decryption and the
 * repository write move to IO, so the plain mutable fields are touched on the main thread as long
 * as callers use it too. setForeground(true) must come before record or playback, and close
 * releases everything.
 */
package com.renvotro.midnightmessenger.media

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.carrier.EncryptedMmsStagingStore
import com.renvotro.midnightmessenger.carrier.MediaPreview
import com.renvotro.midnightmessenger.carrier.MmsPayloadBudgetPolicy
import com.renvotro.midnightmessenger.carrier.StagedMmsPayload
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MmsTransactionRepository
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.messaging.MediaQuality
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One voice message in the making, for one conversation: record from the microphone, review the
 * take (play, pause, seek), then add it to the conversation's draft or throw it away. With
 * [existing], the session plays a voice message already in the draft.
 *
 * The microphone writes to a temporary file in no-backup storage, which is moved into the
 * encrypted staging store as soon as recording stops; playback decrypts into memory only
 * ([WipingAudioBuffer]). A take not added is deleted when it is replaced, discarded or the
 * session closes.
 */
class VoiceNoteSession(
    context: Context,
    private val conversationId: String,
    private val subscriptionId: Int?,
    private val existing: ExistingAudioDraft?,
) : AutoCloseable {
    private val app = context.applicationContext
    /**
     * Created on first use, by staging, playback or deletion.
     */
    private val staging by lazy { EncryptedMmsStagingStore(app) }

    /**
     * A session on an existing draft starts in READY with the draft's duration (0 when unknown),
     * so playback is possible at once without recording.
     */
    private val mutable = MutableStateFlow(
        if (existing != null) VoiceUiState(VoicePhase.READY, durationMillis = existing.durationMillis ?: 0L)
        else VoiceUiState()
    )
    val state: StateFlow<VoiceUiState> = mutable

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Gates record and startPlayback: neither starts while the screen is not in front.
     */
    private var foreground = false
    private var closed = false

    private var recorder: MediaRecorder? = null
    private var captureFile: File? = null
    /**
     * elapsedRealtime when recording began; the difference is both the live counter and the take's
     * kept duration.
     */
    private var recordingStartedAt = 0L

    /** The new take, staged and encrypted; null before one is recorded. */
    private var take: StagedMmsPayload? = null
    /** Set once the take belongs to the draft, so closing keeps it. */
    private var added = false

    private var player: MediaPlayer? = null
    /**
     * ticker drives the 100 ms position updates; work is the current staging, opening or saving
     * job, which cancelLoading and discardRecording cancel.
     */
    private var ticker: Job? = null
    private var work: Job? = null

    private val phase: VoicePhase get() = mutable.value.phase

    /** Leaving the screen stops a recording and pauses playback. */
    fun setForeground(on: Boolean) {
        foreground = on
        // Backgrounding stops a recording, which still keeps a valid take, rather than discarding
        // it.
        if (on) return
        if (phase == VoicePhase.RECORDING) stopRecording()
        if (phase == VoicePhase.PLAYING) pausePlayback()
    }

    /** Starts recording a new take, replacing any take not yet added. */
    fun record() {
        // A session opened on existing draft audio only plays; recording also needs the screen in
        // front.
        if (closed || existing != null || !foreground) return
        // Any other phase, for example a second tap while RECORDING, ignores the call.
        if (phase !in setOf(VoicePhase.IDLE, VoicePhase.READY, VoicePhase.PAUSED)) return
        // The old player and any take not yet added go first, so the new take never plays old
        // audio and the unadded file is deleted.
        releasePlayer()
        dropTake()
        // A fresh random name per attempt, kept in no-backup storage because this file holds the
        // plaintext capture.
        val file = File(app.noBackupFilesDir, "voice-capture-${UUID.randomUUID()}.tmp")
        mutable.value = VoiceUiState(VoicePhase.STARTING)
        // Kept outside runCatching so a recorder that fails in prepare or start can still be
        // released below.
        var created: MediaRecorder? = null
        val started = runCatching {
            newRecorder().also { created = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // At 32 000 bit/s, one minute of audio is about 32 000 × 60 / 8 = 240 000 bytes
                // before container overhead.
                setAudioEncodingBitRate(32_000)
                setAudioSamplingRate(22_050)
                setMaxDuration(VoiceNoteRules.MAX_DURATION_MILLIS.toInt())
                setMaxFileSize(VoiceNoteRules.MAX_CAPTURE_BYTES.toLong())
                setOutputFile(file.absolutePath)
                // Hitting the duration or size limit ends the take like a normal stop. The call is
                // posted through the main-thread scope instead of being made inside the listener.
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                        what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                    ) scope.launch { stopRecording() }
                }
                prepare()
                start()
            }
        }
        started.onSuccess { rec ->
            recorder = rec
            captureFile = file
            recordingStartedAt = SystemClock.elapsedRealtime()
            mutable.value = VoiceUiState(VoicePhase.RECORDING)
            tick { mutable.value = mutable.value.copy(millis = SystemClock.elapsedRealtime() - recordingStartedAt) }
        }.onFailure {
            // Failure cleanup: releases the partly configured recorder, deletes any file it
            // created, and resets the state with a notice.
            created?.release()
            file.delete()
            mutable.value = VoiceUiState(notice = words(R.string.misc_voice_record_failed))
        }
    }

    /** Ends the recording and keeps the take, encrypted, for review. */
    fun stopRecording() {
        // Returns when no recorder is active, so a second call (the limit listener plus
        // backgrounding) does nothing.
        val rec = recorder ?: return
        recorder = null
        stopTicker()
        // Measured before stop so the kept duration matches the recording.
        val elapsed = SystemClock.elapsedRealtime() - recordingStartedAt
        // stop() throws when nothing usable was captured.
        val stopped = runCatching { rec.stop() }.isSuccess
        rec.release()
        val file = captureFile ?: return
        captureFile = null
        // A failed stop, or a capture whose elapsed time and file size VoiceNoteRules rejects, is
        // deleted at once and reported as too short.
        if (!stopped || !VoiceNoteRules.validCapture(elapsed, file.length())) {
            file.delete()
            mutable.value = VoiceUiState(notice = words(R.string.misc_voice_too_short))
            return
        }
        mutable.value = VoiceUiState(VoicePhase.SAVING, durationMillis = elapsed)
        // The capture file is deleted in finally on both outcomes, so the plaintext copy does not
        // remain after staging.
        work = scope.launch {
            val staged = withContext(Dispatchers.IO) {
                runCatching {
                    try {
                        staging.stageFile(file, VoiceNoteRules.MAX_CAPTURE_BYTES, MIME_TYPE, FILE_NAME)
                    } finally {
                        file.delete()
                    }
                }
            }
            // take is set only here, after staging succeeds; until then addToDraft and playback
            // have nothing to use.
            staged.onSuccess {
                take = it
                mutable.value = VoiceUiState(VoicePhase.READY, durationMillis = elapsed)
            }.onFailure {
                mutable.value = VoiceUiState(notice = words(R.string.misc_voice_record_failed))
            }
        }
    }

    /** Plays from where review stands, or pauses while playing. */
    fun togglePlayback() {
        // Other phases, such as LOADING or SAVING, ignore the toggle.
        when (phase) {
            VoicePhase.PLAYING -> pausePlayback()
            VoicePhase.READY, VoicePhase.PAUSED -> startPlayback()
            else -> Unit
        }
    }

    fun pausePlayback() {
        if (phase != VoicePhase.PLAYING) return
        val p = player ?: return
        runCatching { p.pause() }
        stopTicker()
        // The paused position comes from the player, so resuming continues where the audio
        // actually stopped.
        mutable.value = mutable.value.copy(phase = VoicePhase.PAUSED, millis = p.currentPosition.toLong())
    }

    /** Moves the review position to [millis] (clamped to the take). */
    fun seekTo(millis: Long) {
        if (phase !in setOf(VoicePhase.READY, VoicePhase.PLAYING, VoicePhase.PAUSED)) return
        // Clamped to the known duration. Without a player yet, only the stored position moves, and
        // startPlayback resumes from it.
        val position = MediaReviewPolicy.position(millis, mutable.value.durationMillis)
        player?.let { runCatching { it.seekTo(position.toInt()) } }
        mutable.value = mutable.value.copy(millis = position)
    }

    /** Stops opening the audio for playback; review stays where it was. */
    fun cancelLoading() {
        if (phase != VoicePhase.LOADING) return
        // The cancelled job releases any player it had opened, because its check finds the job
        // inactive.
        work?.cancel()
        work = null
        mutable.value = mutable.value.copy(phase = VoicePhase.READY)
    }

    /** Throws the take away, so a new one can be recorded. */
    fun discardRecording() {
        // Audio already in the draft belongs to it, so such a session cannot discard.
        if (existing != null) return
        work?.cancel()
        releasePlayer()
        dropTake()
        mutable.value = VoiceUiState()
    }

    /** Adds the take to the conversation's draft as an audio attachment. */
    fun addToDraft() {
        val payload = take ?: return
        // PLAYING is allowed on top of what the policy permits; playback is paused before saving.
        if (!MediaReviewPolicy.canAdd(existing != null, phase) && phase != VoicePhase.PLAYING) return
        pausePlayback()
        val duration = mutable.value.durationMillis
        mutable.value = mutable.value.copy(phase = VoicePhase.SAVING, notice = null)
        work = scope.launch {
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    // The SIM's carrier budget sets the status. For example, a 400 000-byte take
                    // against a 300 000-byte usableMediaBytes is still registered, but as
                    // TOO_LARGE with null in place of its byte count.
                    val budget = MmsPayloadBudgetPolicy.resolve(app, subscriptionId)
                    val tooLarge = payload.plaintextBytes > budget.usableMediaBytes
                    repository().registerAttachment(
                        conversationId, payload, MediaQuality.ORIGINAL,
                        MediaPreview(null, null, duration, null, payload.plaintextBytes),
                        null, null, payload.plaintextBytes.takeUnless { tooLarge },
                        if (tooLarge) "TOO_LARGE" else "READY",
                        if (tooLarge) "File exceeds the current carrier limit" else null,
                        subscriptionId, budget,
                    )
                }
            }
            saved.onSuccess {
                // Set first so that dropTake, called from close or discardRecording, keeps the
                // staged file the draft now references.
                added = true
                releasePlayer()
                mutable.value = mutable.value.copy(phase = VoicePhase.SAVED)
            }.onFailure {
                // The take stays staged and the phase returns to READY, so the save can be
                // retried.
                mutable.value = mutable.value.copy(phase = VoicePhase.READY, notice = words(R.string.misc_voice_save_failed))
            }
        }
    }

    /** Ends the session: the microphone and player are released and a take not added is deleted. */
    override fun close() {
        if (closed) return
        closed = true
        // Cancels the ticker and the pending jobs; a player still being opened is released by its
        // own job, which checks closed.
        scope.cancel()
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        captureFile?.delete()
        captureFile = null
        releasePlayer()
        // During SAVING the outcome of addToDraft is not yet known, so the take is left in staging
        // instead of being deleted.
        if (phase != VoicePhase.SAVING) dropTake()
    }

    private fun startPlayback() {
        if (closed || !foreground) return
        // Read before loading, so a seek made earlier is applied once the player is ready.
        val resumeAt = mutable.value.millis
        // An already opened player is reused: seek and start, with no new decryption.
        player?.let { p ->
            val position = MediaReviewPolicy.playPosition(resumeAt, mutable.value.durationMillis)
            runCatching { p.seekTo(position.toInt()); p.start() }
                .onSuccess { playing(position) }
                .onFailure { mutable.value = mutable.value.copy(notice = words(R.string.misc_voice_play_failed)) }
            return
        }
        // The new take is preferred over the draft's audio; with neither, there is nothing to
        // play.
        val payloadId = take?.id ?: existing?.payloadId ?: return
        mutable.value = mutable.value.copy(phase = VoicePhase.LOADING, notice = null)
        work = scope.launch {
            // The outer NonCancellable keeps the opened player from being dropped when the
            // dispatcher switches back after a cancel, so the check below can release it.
            val opened = withContext(NonCancellable) { withContext(Dispatchers.IO) {
                runCatching {
                    // The decrypted bytes are read with a limit of MAX_PLAYBACK_BYTES into the
                    // in-memory buffer the player will read from.
                    val buffer = WipingAudioBuffer(staging.readBytes(payloadId, VoiceNoteRules.MAX_PLAYBACK_BYTES))
                    var created: MediaPlayer? = null
                    try {
                        // The player closes the source, and with it the buffer, when released.
                        MediaPlayer().also { created = it }.apply {
                            setDataSource(MemoryAudioSource(buffer))
                            prepare()
                        }
                    } catch (error: Exception) {
                        // Until prepare succeeds, cleanup falls to this block: the player and the
                        // buffer are both released before the error is rethrown into runCatching.
                        created?.release()
                        buffer.close()
                        throw error
                    }
                }
            } }
            val p = opened.getOrElse {
                mutable.value = mutable.value.copy(
                    phase = VoicePhase.READY,
                    notice = words(if (existing != null) R.string.misc_voice_open_failed else R.string.misc_voice_play_failed),
                )
                return@launch
            }
            // A close, a cancel or a phase change during loading means nobody wants this player,
            // so it is released rather than installed.
            if (closed || !isActive || phase != VoicePhase.LOADING) {
                p.release()
                return@launch
            }
            player = p
            // A positive player duration replaces the recorded or draft duration; otherwise the
            // earlier value stays.
            val duration = p.duration.toLong().takeIf { it > 0 } ?: mutable.value.durationMillis
            mutable.value = mutable.value.copy(durationMillis = duration)
            // At the end, playback parks at the end as PAUSED. A later toggle passes that end
            // position to MediaReviewPolicy.playPosition, which decides where to restart.
            p.setOnCompletionListener {
                stopTicker()
                mutable.value = mutable.value.copy(phase = VoicePhase.PAUSED, millis = mutable.value.durationMillis)
            }
            val position = MediaReviewPolicy.playPosition(resumeAt, duration)
            runCatching { p.seekTo(position.toInt()); p.start() }
                .onSuccess { playing(position) }
                .onFailure { mutable.value = mutable.value.copy(phase = VoicePhase.READY, notice = words(R.string.misc_voice_play_failed)) }
        }
    }

    private fun playing(position: Long) {
        mutable.value = mutable.value.copy(phase = VoicePhase.PLAYING, millis = position, notice = null)
        // Reads player on each step, so the updates stop once the player is released and cleared.
        tick { player?.let { mutable.value = mutable.value.copy(millis = it.currentPosition.toLong()) } }
    }

    /**
     * Only one ticker runs at a time: a new one cancels the previous, then runs step about every
     * 100 ms until cancelled.
     */
    private fun tick(step: () -> Unit) {
        stopTicker()
        ticker = scope.launch {
            while (isActive) {
                step()
                delay(100)
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    /**
     * The ticker is stopped before the player is released and cleared.
     */
    private fun releasePlayer() {
        stopTicker()
        player?.release()
        player = null
    }

    /** Deletes the take unless it now belongs to the draft. */
    private fun dropTake() {
        val current = take ?: return
        take = null
        // Deletion errors are ignored; the take is forgotten either way.
        if (!added) runCatching { staging.deleteIfPresent(current.id) }
    }

    /**
     * API 31 and later use the context-bound constructor; older releases use the deprecated
     * no-argument one.
     */
    @Suppress("DEPRECATION")
    private fun newRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= 31) MediaRecorder(app) else MediaRecorder()

    /**
     * A new repository is built on each call.
     */
    private fun repository(): MmsTransactionRepository =
        MmsTransactionRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher(), app)

    /**
     * Notices follow the app's chosen language through AppLanguage.localized, not the phone's.
     */
    private fun words(@StringRes id: Int): String = AppLanguage.localized(app).getString(id)

    private companion object {
        const val MIME_TYPE = "audio/mp4"
        const val FILE_NAME = "voice-message.m4a"
    }
}
