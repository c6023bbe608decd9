/*
 * A WorkManager job delivers messages that are queued to wait for a connection, and it runs only
 * once the device has a network. schedule either enqueues a single uniquely named request or
 * cancels it. doWork loads the messaging and extras stores first, because it reads the queue from
 * them. It syncs only when home has not answered recently, then asks for a retry until nothing is
 * left unsent.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class BackOnlineSendWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        if (!SignalMessaging.isEnabled(applicationContext)) return Result.success()
        SignalMessaging.load(applicationContext)
        ChatExtrasStore.load(applicationContext)
        if (ChatExtrasStore.queue.value.waitingForConnection().isEmpty()) return Result.success()

        if (!SignalMessaging.homeAnsweredRecently()) {
            // Sync failures are ignored so sending can still be tried, but a cancellation is
            // rethrown so that stopping the worker still ends the coroutine.
            runCatching { SignalMessaging.sync(applicationContext) }.getOrElse { error -> if (error is CancellationException) throw error }
        }

        // A non-zero return from sendWhenOnline is read as messages still left, so the job retries
        // with the linear backoff: about 60, then 120, then 180 seconds.
        return if (ChatExtrasStore.sendWhenOnline(applicationContext) == 0) Result.success() else Result.retry()
    }

    companion object {
        private const val NAME = "scheduled-back-online-v1"

        fun schedule(context: Context, waiting: Boolean) {
            val work = WorkManager.getInstance(context)
            if (!waiting) {
                work.cancelUniqueWork(NAME)
                return
            }
            val request = OneTimeWorkRequest.Builder(BackOnlineSendWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves any pending or running request under this name untouched, so repeated
            // calls never stack duplicate jobs.
            work.enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request)
        }
    }
}
