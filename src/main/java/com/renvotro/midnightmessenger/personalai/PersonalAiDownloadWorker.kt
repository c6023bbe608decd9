/*
 * Runs the model download as unique WorkManager work and turns each download result into success,
 * final failure or retry. enqueue registers one request under UNIQUE with KEEP, so calling it
 * while that work is enqueued or running leaves the existing request in place. cancel and pending
 * use the same name. doWork only decides the outcome; the download itself happens in
 * PersonalAi.runDownload.
 */
package com.renvotro.midnightmessenger.personalai

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Downloads the personal AI model in the background, retrying up to [MAX_ATTEMPTS] times.
 */
class PersonalAiDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = when (PersonalAi.runDownload(applicationContext)) {
        ModelDownloadResult.Done -> Result.success()
        // Checksum and storage failures are not retried.
        ModelDownloadResult.ChecksumMismatch, ModelDownloadResult.NoSpace -> Result.failure()
        else -> if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
    }

    companion object {
        const val UNIQUE = "personal-ai-model-download"
        const val MAX_ATTEMPTS = 40

        fun enqueue(context: Context, allowMobile: Boolean) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(if (allowMobile) NetworkType.CONNECTED else NetworkType.UNMETERED)
                .setRequiresStorageNotLow(true)
                .build()
            val request = OneTimeWorkRequest.Builder(PersonalAiDownloadWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE)
        }

        /** Whether a download worker is running, enqueued or blocked. Waits up to two seconds; false on any error. */
        fun pending(context: Context): Boolean = runCatching {
            WorkManager.getInstance(context).getWorkInfosForUniqueWork(UNIQUE)
                .get(2, TimeUnit.SECONDS)
                .any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED }
        }.getOrDefault(false)
    }
}
