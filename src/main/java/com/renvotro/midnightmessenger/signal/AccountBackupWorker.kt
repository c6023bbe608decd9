package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/**
 * The account backup, asked for each time the app leaves the screen: the encrypted backup is
 * uploaded when a day has passed since the last one (SignalAccount's backupIfDue decides), so
 * what was written since reaches the Loft without waiting for the background sync pass.
 */
class AccountBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        if (!SignalMessaging.isEnabled(app)) return Result.success()
        return SignalMessaging.backupIfDue(app, DAY_MS).fold(
            onSuccess = { Result.success() },
            // A failed upload is tried again later, a few times at most.
            onFailure = { if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure() },
        )
    }

    companion object {
        private const val NAME = "account-backup-v1"
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val MAX_ATTEMPTS = 3

        /** Queues one backup pass; a pass already waiting is kept rather than doubled. */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<AccountBackupWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request)
        }
    }
}
