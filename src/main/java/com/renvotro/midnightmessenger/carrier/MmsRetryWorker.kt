/*
 * Runs when a scheduled retry comes due: it reads the transaction ID from the input data, loads
 * that transaction, and moves it back to STAGED through the repository, but only while it is still
 * in RETRY_SCHEDULED.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MmsTransactionRepository

class MmsRetryWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val id = inputData.getString(MmsRetryWorkScheduler.TRANSACTION_ID)
            ?: return Result.failure()
        val database = EncryptedInboxDatabase.get(applicationContext)
        val dao = database.inboxDao()
        val current = dao.mmsTransaction(id) ?: return Result.failure()
        // This worker never sends by itself. It moves only an
        // explicitly scheduled retry back to the staged state.
        if (current.state != "RETRY_SCHEDULED") return Result.success()
        val repository = MmsTransactionRepository(dao, AndroidInboxCipher())
        repository.transition(id, MmsTransactionState.STAGED)
        return Result.success()
    }
}
