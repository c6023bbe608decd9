/*
 * Enqueues or cancels a delayed WorkManager job that runs MmsRetryWorker for one MMS transaction
 * once a network is connected. Each transaction gets one unique work name, the prefix plus its ID,
 * so scheduling again with REPLACE supersedes a pending retry instead of adding a second one.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.time.Instant
import java.util.concurrent.TimeUnit

object MmsRetryWorkScheduler {
    /**
     * Input-data key that the worker reads back to find its transaction.
     */
    const val TRANSACTION_ID = "transaction_id"
    private const val UNIQUE_PREFIX = "midnight-mms-retry-"

    fun schedule(context: Context, transactionId: String, nextAttempt: Instant) {
        // Converts the absolute target into a delay from now; a target already past becomes zero,
        // so the work runs as soon as the constraints allow.
        val delay = (nextAttempt.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(0)
        val user = Data.Builder().putString(TRANSACTION_ID, transactionId).build()
        val request = OneTimeWorkRequest.Builder(MmsRetryWorker::class.java)
            .setInputData(user)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_PREFIX + transactionId, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancel(context: Context, transactionId: String): Operation =
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_PREFIX + transactionId)
}
