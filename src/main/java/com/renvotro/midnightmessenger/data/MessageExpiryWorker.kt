/*
 * Runs the local message lifecycle sweep in the background through WorkManager. schedule registers
 * a 15-minute periodic job under a unique name, and KEEP leaves any already-registered job in
 * place. refresh also ensures that job, then queues an immediate one-off sweep, which KEEP skips
 * while an earlier one-off is still pending. A sweep that throws anything other than cancellation
 * returns retry, so WorkManager runs it again later.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class MessageExpiryWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result =
        try {
            AndroidMessageLifecycle.sweep(applicationContext)
            Result.success()
        } catch (error: CancellationException) {
            // Rethrown so that a stopped worker ends as cancelled instead of being reported as a
            // retryable failure.
            throw error
        } catch (_: Exception) {
            Result.retry()
        }

    companion object {
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "local-message-expiry-v1",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<MessageExpiryWorker>(15, TimeUnit.MINUTES).build(),
            )
        }

        fun refresh(context: Context) {
            schedule(context)
            // Separate unique name from the periodic job, so the two never replace each other.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "local-message-cleanup-v1",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<MessageExpiryWorker>().build(),
            )
        }
    }
}
