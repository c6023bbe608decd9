/*
 * Schedules a one-shot background job per MMS transaction id that later passes the database an
 * expiry cutoff for an outgoing platform message. schedule must run first; it stores the id as
 * input data, and doWork reads it back, loads the transaction and quietly stops when there is
 * nothing to expire.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import java.util.concurrent.TimeUnit

class MmsSendWatchdog(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    companion object {
        /**
         * KEEP means a second call for the same id while a job is still pending leaves the first
         * job and its deadline unchanged.
         */
        fun schedule(context: Context, id: String) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "mms-send-deadline-$id",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<MmsSendWatchdog>()
                    // Fire just after the 30-minute send deadline has passed.
                    .setInitialDelay(
                        1_800_001L,
                        TimeUnit.MILLISECONDS,
                    )
                    .setInputData(workDataOf("id" to id))
                    .build(),
            ).result.get()
        }
    }

    override suspend fun doWork(): Result {
        // Only a missing id fails; the early exits below return success, so WorkManager never
        // retries them.
        val id = inputData.getString("id") ?: return Result.failure()
        val dao = EncryptedInboxDatabase.get(applicationContext).inboxDao()
        val transaction = dao.mmsTransaction(id) ?: return Result.success()
        if (transaction.direction != "PLATFORM_OUTGOING") return Result.success()
        val messageId = transaction.conversationId ?: return Result.success()
        // The cutoff is now minus 30 minutes; a job queued at time T runs no earlier than T +
        // 1,800,001 ms, so the cutoff is at least T + 1.
        dao.expirePlatformMms(messageId, System.currentTimeMillis() - 1_800_000L)
        return Result.success()
    }
}
