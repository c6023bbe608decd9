/*
 * Turns a queued MMS video attachment into an MP4 sized for the carrier, running as a WorkManager
 * coroutine worker. It loads the attachment row named by the "attachment_id" input and exports the
 * stored media to a private temporary file. It then transcodes that file within the row's quality
 * and byte limit, stages the output in the encrypted staging store, and records READY, CANCELLED
 * or VIDEO_TOO_LARGE_OR_UNSUPPORTED in the repository. Progress goes both to WorkManager progress
 * data and to the repository, and both temporary files are deleted in finally blocks.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MmsTransactionRepository
import com.renvotro.midnightmessenger.messaging.MediaQuality
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MmsMediaWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // A missing input id or a missing row fails at once, before any processing state is
        // written.
        val id = inputData.getString("attachment_id") ?: return Result.failure()
        val dao = EncryptedInboxDatabase.get(applicationContext).inboxDao()
        val entity = dao.mmsAttachment(id) ?: return Result.failure()
        val cipher = AndroidInboxCipher()
        val repository = MmsTransactionRepository(dao, cipher)
        val store = EncryptedMmsStagingStore(applicationContext)
        // Progress writes are launched in this scope instead of being awaited inside the callback.
        // SupervisorJob keeps one failed write from cancelling the others, and the outer finally
        // cancels the scope, dropping writes still pending.
        val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Declared outside the try so the catch blocks can delete a payload that was staged before
        // a later step, such as the READY update, threw.
        var stagedId: String? = null
        var attachment: File? = null
        return try {
            repository.updateAttachmentProcessing(id, null, null, "PROCESSING", null)
            // The decrypted original name only chooses the temporary file's suffix through the
            // suffix policy.
            attachment = store.exportToPrivateTemporaryFile(
                id,
                50_000_000L,
                MmsTemporarySuffixPolicy.fromOriginalName(cipher.decrypt(entity.originalNameEncrypted)),
            )
            val transcoder = CarrierVideoTranscoder(applicationContext)
            // MediaQuality.valueOf throws on an unknown stored string, which lands in the generic
            // catch as VIDEO_TOO_LARGE_OR_UNSUPPORTED.
            val result = transcoder.transcode(
                jobId = id,
                uri = android.net.Uri.fromFile(attachment),
                quality = MediaQuality.valueOf(entity.quality),
                maximumBytes = entity.usableMediaBytes.toLong(),
                onProgress = { progress ->
                    setProgressAsync(Data.Builder().putInt("progress", progress).build())
                    workerScope.launch { repository.updateAttachmentProgress(id, progress) }
                },
            )
            // The inner finally deletes the transcoder's output whether staging succeeds or
            // throws, since only the staged copy is kept.
            try {
                val staged = store.stageFile(
                    file = result.privateTemporaryFile,
                    declaredSize = entity.usableMediaBytes,
                    mimeType = "video/mp4",
                    originalName = "carrier-video.mp4",
                )
                stagedId = staged.id
            } finally {
                result.privateTemporaryFile.delete()
            }
            repository.updateAttachmentProcessing(
                id = id,
                processedPayloadId = stagedId,
                actualBytes = result.outputBytes,
                state = "READY",
                error = null,
            )
            Result.success()
        } catch (cancelled: CancellationException) {
            stagedId?.let(store::delete)
            repository.updateAttachmentProcessing(id, null, null, "CANCELLED", "Video preparation was cancelled")
            throw cancelled
        } catch (error: Throwable) {
            stagedId?.let(store::delete)
            repository.updateAttachmentProcessing(id, null, null, "VIDEO_TOO_LARGE_OR_UNSUPPORTED", error.message)
            Result.failure()
        } finally {
            workerScope.cancel()
            attachment?.delete()
        }
    }

    /**
     * Builds an ongoing, low-importance notification whose bar is indeterminate while progress is
     * 0. The notification id masks the sign bit of the attachment id's hash, so a negative hash
     * becomes positive and a hash of 0 becomes 1.
     */
    private fun foregroundInfo(id: String, progress: Int): ForegroundInfo {
        val manager = requireNotNull(applicationContext.getSystemService(NotificationManager::class.java))
        val localized = com.renvotro.midnightmessenger.i18n.AppLanguage.localized(applicationContext)
        manager.createNotificationChannel(
            NotificationChannel(
                "midnight_media_processing",
                localized.getString(com.renvotro.midnightmessenger.R.string.notif_media_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        val notification = NotificationCompat.Builder(applicationContext, "midnight_media_processing")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(localized.getString(com.renvotro.midnightmessenger.R.string.notif_media_title))
            .setContentText(localized.getString(com.renvotro.midnightmessenger.R.string.notif_media_progress, progress))
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // Notification id derived from the attachment id, kept positive and non-zero.
        val nid = (id.hashCode() and 0x7fffffff).coerceAtLeast(1)
        // From Android Q onward, the foreground type is declared as data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(nid, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(nid, notification)
        }
    }
}
