package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.renvotro.midnightmessenger.messaging.MediaQuality
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Converts a video URI into a size-limited MP4 with Media3 Transformer, reporting progress while
 * it runs and letting callers cancel a job by its ID.
 */
class CarrierVideoTranscoder(private val context: Context) {

    /**
     * In-flight jobs keyed by jobId. Removing an entry also stops that job's progress loop,
     * because the poll task only reschedules while its key is present.
     */
    private val active = mutableMapOf<String, ActiveTransform>()

    suspend fun transcode(
        jobId: String,
        uri: Uri,
        quality: MediaQuality,
        maximumBytes: Long,
        onProgress: (Int) -> Unit = {},
    ): TranscodedVideo = withContext(Dispatchers.Main.immediate) {
        // A random UUID name lets several jobs run at once without sharing an output file.
        val output = File(
            context.noBackupFilesDir,
            "mms-video-${UUID.randomUUID()}.mp4",
        )
        val targetHeight = CarrierVideoTranscodePolicy.targetHeight(quality)
        val handler = Handler(Looper.getMainLooper())

        try {
            // Suspends until the listener resumes with the output file or an ExportException, or
            // until the coroutine is cancelled.
            suspendCancellableCoroutine<File> { continuation ->
                lateinit var transformer: Transformer
                lateinit var progressTask: Runnable
                // Stops the progress loop and drops the job entry. Called by success, error and
                // cancellation.
                fun releaseTransform() {
                    handler.removeCallbacks(progressTask)
                    active.remove(jobId)
                }

                // Scales the video to the policy's target height. Audio effects are empty, so
                // audio gets no effects.
                val item = EditedMediaItem.Builder(MediaItem.fromUri(uri))
                    .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(targetHeight))))
                    .build()
                transformer = Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setMuxerFactory(MetadataFreeMuxer.Factory())
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            releaseTransform()
                            // Polling caps progress at 99, so 100 is reported only once the export
                            // has really finished.
                            onProgress(100)
                            // The isActive check skips the resume if the job was already
                            // cancelled.
                            if (continuation.isActive) continuation.resume(output)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            releaseTransform()
                            // Removes the partially written file so a failed export leaves nothing
                            // behind.
                            output.delete()
                            if (continuation.isActive) continuation.resumeWithException(exportException)
                        }
                    })
                    .build()
                val progressHolder = ProgressHolder()
                progressTask = object : Runnable {
                    override fun run() {
                        if (transformer.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                            // Clamped to 0..99. For example, a raw 100 is shown as 99 until
                            // onCompleted runs.
                            onProgress(progressHolder.progress.coerceIn(0, 99))
                        }
                        // Polls every 300 ms until releaseTransform or cancel removes the job.
                        if (active.containsKey(jobId)) {
                            handler.postDelayed(this, PROGRESS_POLL_INTERVAL_MS)
                        }
                    }
                }
                // Gives cancel(jobId) a way to cancel this suspension, which then runs the
                // cancellation handler below.
                active[jobId] = ActiveTransform(transformer, handler, progressTask, output) {
                    continuation.cancel()
                }
                // Handles cancellation from either the caller's coroutine or cancel(jobId). It
                // stops the export and deletes the partial file.
                continuation.invokeOnCancellation {
                    releaseTransform()
                    transformer.cancel()
                    output.delete()
                }
                transformer.start(item, output.absolutePath)
                handler.post(progressTask)
            }
            // Rejects both an empty file and one over the limit. For example, with maximumBytes
            // 500000, a 500001-byte result throws and its file is deleted in the catch.
            if (output.length() !in 1..maximumBytes) {
                throw IllegalArgumentException("Compressed video is still above the carrier limit")
            }
            TranscodedVideo(output, targetHeight, output.length())
        } catch (error: Throwable) {
            // Cleans up whatever is still registered, since the size check or another throw can
            // happen without any listener callback. The file is deleted and the error rethrown.
            active.remove(jobId)?.let { it.handler.removeCallbacks(it.progressTask) }
            output.delete()
            throw error
        }
    }

    suspend fun cancel(jobId: String) {
        withContext(Dispatchers.Main.immediate) {
            active.remove(jobId)?.let {
                it.handler.removeCallbacks(it.progressTask)
                // Removes the entry first, so the later releaseTransform in the cancellation
                // handler finds nothing left to remove.
                it.cancelContinuation()
            }
        }
    }

    /**
     * Of these fields, only handler, progressTask and cancelContinuation are read here.
     */
    private data class ActiveTransform(
        val transformer: Transformer,
        val handler: Handler,
        val progressTask: Runnable,
        val output: File,
        val cancelContinuation: () -> Unit,
    )

    private companion object {
        const val PROGRESS_POLL_INTERVAL_MS = 300L
    }
}
