package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * WorkManager job for scheduled sends. Loads Signal and sends whatever is due
 * through [ChatExtrasStore.sendDue].
 */
class ScheduledSendWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Nothing is sent while Signal is off.
        if (!SignalMessaging.isEnabled(applicationContext)) return Result.success()
        SignalMessaging.load(applicationContext)
        ChatExtrasStore.sendDue(applicationContext)
        return Result.success()
    }

    companion object {
        /**
         * Unique-work key shared by schedule and cancel; work queued under a different key would
         * not be replaced or cancelled.
         */
        private const val NAME = "scheduled-send-v1"

        /** Schedule (or re-schedule) the worker for [at] epoch-millis, or cancel
         *  when null. Replaces any earlier schedule. */
        fun schedule(context: Context, at: Long?) {
            val wm = WorkManager.getInstance(context)
            if (at == null) {
                wm.cancelUniqueWork(NAME)
                return
            }
            // A time already past gives zero delay, so the send runs as soon as a network is up.
            val delay = (at - System.currentTimeMillis()).coerceAtLeast(0)
            val req = OneTimeWorkRequest.Builder(ScheduledSendWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                // Only run once a network connection is available.
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // REPLACE under one unique name keeps a single pending job, so a newer time drops the
            // older one rather than queueing both.
            wm.enqueueUniqueWork(NAME, ExistingWorkPolicy.REPLACE, req)
        }
    }
}
