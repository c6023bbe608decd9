/*
 * Keeps bill splits in memory as a StateFlow and persists them through SealedJsonFile. Each change
 * first calls load, then takes the mutex, builds a new list and writes the whole encoded list. The
 * flow is updated only after that write succeeds. resend sends payment requests through
 * SignalMessaging and stores the result through replace.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.BillSplitRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Local store for bill splits.
 */
object BillSplitStore {

    /**
     * Guards both loading and writing. Kotlin's Mutex is not reentrant, so the write methods call
     * load before taking the lock, not inside it.
     */
    private val mutex = Mutex()
    private val file = SealedJsonFile(
        "midnight_select_bill_splits_v1",
        "bill-splits-v1.bin",
    )

    private val mutableSplits = MutableStateFlow<List<BillSplitRecord>>(emptyList())
    val splits: StateFlow<List<BillSplitRecord>> = mutableSplits

    @Volatile
    private var loaded = false

    /** Loads persisted splits once; later calls do nothing. */
    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (loaded) return@withLock
            val result = runCatching {
                file.read(context)?.let { BillSplitRecord.decodeAll(it) }
            }
            val list = result.getOrNull()
            // A missing file keeps the current list; a failed read or decode leaves loaded
            // unset, so it is retried.
            if (list != null) mutableSplits.value = list
            // A missing file gives null but still counts as a success, so loaded becomes true with
            // an empty list.
            loaded = result.isSuccess
        }
    }

    suspend fun add(context: Context, record: BillSplitRecord): Boolean =
        withContext(Dispatchers.IO) {
            load(context)
            mutex.withLock {
                // If loading failed, writing is refused, because writing the in-memory list would
                // overwrite the stored file with fewer splits.
                if (!loaded) return@withLock false
                // Keep only the most recent 200 splits.
                val merged = (mutableSplits.value + record).takeLast(200)
                val result = runCatching {
                    file.write(context, BillSplitRecord.encodeAll(merged))
                }
                if (result.isSuccess) mutableSplits.value = merged
                result.isSuccess
            }
        }

    suspend fun remove(context: Context, id: String): Boolean =
        withContext(Dispatchers.IO) {
            load(context)
            mutex.withLock {
                if (!loaded) return@withLock false
                // An id that is not present still rewrites the file and returns true.
                val merged = mutableSplits.value.filterNot { it.id == id }
                val result = runCatching {
                    file.write(context, BillSplitRecord.encodeAll(merged))
                }
                if (result.isSuccess) mutableSplits.value = merged
                result.isSuccess
            }
        }

    /**
     * Sends again the requests of [record] that never went out (no sent time, not the own share)
     * and stores the times of those that go out now.
     */
    suspend fun resend(context: Context, record: BillSplitRecord): Boolean {
        val me = SignalMessaging.myAccountId()
        val shares = record.shares.mapIndexed { i, share ->
            if (share.requestSentAt != null || share.accountId == me) return@mapIndexed share
            // Adding the index gives each share a distinct time within one call: shares 1 and 3
            // get t+1 and t+3.
            val sentAt = System.currentTimeMillis() + i
            val err = SignalMessaging.sendPaymentRequest(context, share.accountId, share.units.toString(), sentAt)
            if (err == null) share.copy(requestSentAt = sentAt) else share
        }
        // This is equal when no request was sent successfully, so nothing is written and false is
        // returned.
        if (shares == record.shares) return false
        return replace(context, record.copy(shares = shares))
    }

    private suspend fun replace(context: Context, record: BillSplitRecord): Boolean =
        withContext(Dispatchers.IO) {
            load(context)
            mutex.withLock {
                if (!loaded) return@withLock false
                // The replaced record moves to the end of the list, so it counts as the newest
                // under the 200 limit.
                val merged = (mutableSplits.value.filterNot { it.id == record.id } + record).takeLast(200)
                val result = runCatching {
                    file.write(context, BillSplitRecord.encodeAll(merged))
                }
                if (result.isSuccess) mutableSplits.value = merged
                result.isSuccess
            }
        }
}
