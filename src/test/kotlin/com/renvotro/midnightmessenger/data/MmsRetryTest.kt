/*
 * Walks one queued MMS transaction through the retry actions and checks both the stored row and
 * its WorkManager job. Each transaction's retry job is unique work named after its id. The steps
 * run in order on the same row: schedule, cancel, retry-now, then a last failure.
 */
package com.renvotro.midnightmessenger.data

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvotro.midnightmessenger.carrier.MmsDraft
import com.renvotro.midnightmessenger.carrier.MmsTransactionState
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.cancelTransaction
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.retry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Job 14: an MMS transaction's retry schedule, cancel and retry-now (MainActivity's actions), and
 *  giving up once the retries are spent. */
@RunWith(AppRunner::class)
class MmsRetryTest {
    @Test
    fun retryIsScheduledCancelledAndRetriedNow() = runBlocking {
        val dao = EncryptedInboxDatabase.get(app).inboxDao()
        val repository = MmsTransactionRepository(dao, AndroidInboxCipher(), app)
        // `queueOutgoing` stores the draft and returns the id used for both the row and the work
        // name.
        val id = repository.queueOutgoing(MmsDraft("carrier:9902", listOf("+15551230901"), null, "hi", listOf("a"), 3))
        val work = WorkManager.getInstance(app)
        fun retryWork() = work.getWorkInfosForUniqueWork("midnight-mms-retry-$id").get().map { it.state }

        // With 0 failures so far a retry is scheduled: the job is enqueued and the row's attempt
        // becomes 1.
        assertEquals(MmsTransactionState.RETRY_SCHEDULED, repository.scheduleRetry(id, 0))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), retryWork())
        assertEquals(1, dao.mmsTransaction(id)!!.attempt)
        repository.cancelTransaction(id)
        assertEquals("CANCELLED", dao.mmsTransaction(id)!!.state)
        assertEquals(listOf(WorkInfo.State.CANCELLED), retryWork())
        // Retry-now puts the row back to STAGED with the attempt count reset to 0.
        repository.retry(id)
        dao.mmsTransaction(id)!!.let { assertEquals("STAGED" to 0, it.state to it.attempt) }
        // The fifth failure is the last: no more retries.
        assertEquals(MmsTransactionState.FAILED_PERMANENTLY, repository.scheduleRetry(id, 5))
        // Giving up also clears the next attempt time.
        assertEquals(null, dao.mmsTransaction(id)!!.nextAttemptAtMillis)
    }
}
