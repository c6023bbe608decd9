/*
 * Queues one background MmsMediaWorker job per attachment id and cancels it by the same name. The
 * unique work name and the tag are both the prefix plus the id, so repeated enqueues for one
 * attachment share a single job.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object MmsMediaWorkScheduler {
    private const val UNIQUE_PREFIX = "midnight-mms-media-"
    const val ATTACHMENT_ID = "attachment_id"

    fun enqueueVideo(context: Context, attachmentId: String) {
        // The job runs only while battery and storage are not low, and retries back off
        // exponentially starting at 30 seconds.
        val request = OneTimeWorkRequest.Builder(MmsMediaWorker::class.java)
            .setInputData(Data.Builder().putString(ATTACHMENT_ID, attachmentId).build())
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .setRequiresStorageNotLow(true)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(UNIQUE_PREFIX + attachmentId)
            .build()

        // With KEEP, a job for this id that is still pending or running wins, and the new request
        // is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_PREFIX + attachmentId,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun cancel(context: Context, attachmentId: String): Operation {
        return WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_PREFIX + attachmentId)
    }
}
