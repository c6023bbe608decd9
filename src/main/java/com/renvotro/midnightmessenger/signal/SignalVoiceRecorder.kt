package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Records one voice clip to an AAC-in-MP4 temp file and hands it out as bytes.
 *
 * [stop] ends the current file and returns that segment, leaving the recorder reusable; the
 * next [start] continues in a fresh temp file. A segment under half a second comes back null
 * so a stray tap never sends. The temp files never outlive the recording: each is read into
 * memory and deleted before [stop] returns.
 */
class SignalVoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var started = 0L

    /**
     * Written by the info listener, which can fire off the thread that calls [stop].
     */
    @Volatile
    private var reachedLimit = false

    init {
        sweepStale(context)
    }

    val isRecording get() = recorder != null

    fun start() {
        check(recorder == null) { "already recording" }
        val out = File.createTempFile("voice-", ".m4a", context.cacheDir)
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioEncodingBitRate(32_000)
            next.setAudioSamplingRate(22_050)
            next.setMaxDuration(MAX_MS)
            reachedLimit = false
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) reachedLimit = true
            }
            next.setOutputFile(out.path)
            next.prepare()
            next.start()
        } catch (e: Exception) {
            next.release()
            out.delete()
            throw e
        }
        recorder = next
        file = out
        started = SystemClock.elapsedRealtime()
    }

    /** True once the five-minute ceiling fired; the caller sends what was recorded. */
    val limitReached get() = recorder != null && reachedLimit

    /** Input level for the meter; 0 when not recording or on error. */
    fun level(): Float = recorder?.let {
        runCatching { VoiceRecordGesture.level(it.maxAmplitude) }.getOrDefault(0f)
    } ?: 0f

    /**
     * Capped because the clock keeps running after the recorder halts at [MAX_MS].
     */
    fun elapsedMs(): Long =
        if (recorder == null) 0L else (SystemClock.elapsedRealtime() - started).coerceAtMost(MAX_MS.toLong())

    /**
     * Finish the current segment: flush the encoder, read the file into memory, delete it.
     * Null when nothing was recording, on error, or when the capture was accidental (under
     * half a second). The recorder is reusable afterwards.
     */
    fun stop(): PreparedMedia? {
        val current = recorder ?: return null
        val temp = file
        // Read before clearing [recorder], because elapsedMs() returns 0 once it is null.
        val durationMs = elapsedMs()
        // Fields are cleared first so the recorder is reusable even if stop() or the file read
        // throws.
        recorder = null
        file = null
        return try {
            // At the limit the recorder has already stopped itself, so stop() is skipped.
            if (!reachedLimit) current.stop()
            // A capture under 500 ms counts as a stray tap and yields null. The finally block
            // still releases and deletes.
            if (durationMs < 500L || temp == null) null
            else PreparedMedia(
                temp.readBytes(),
                "audio/mp4",
                null,
                durationMs.coerceAtMost(MAX_MS.toLong()),
            )
        } catch (e: Exception) {
            null
        } finally {
            current.release()
            temp?.delete()
        }
    }

    fun cancel() {
        val current = recorder ?: return
        recorder = null
        // stop() throws when no audio was captured yet; the clip is discarded either way.
        runCatching { current.stop() }
        current.release()
        file?.delete()
        file = null
    }

    companion object {
        /**
         * 300_000 ms is five minutes.
         */
        const val MAX_MS = 300_000

        /** Deletes voice temp files older than ten minutes from the cache dir. */
        fun sweepStale(context: Context) {
            // Ten minutes back. Player "play-" files are swept here too, so both classes call this
            // on creation.
            val horizon = System.currentTimeMillis() - 10 * 60_000
            context.cacheDir.listFiles { f ->
                (f.name.startsWith("voice-") || f.name.startsWith("play-")) && f.lastModified() < horizon
            }?.forEach { it.delete() }
        }
    }
}
