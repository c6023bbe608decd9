/*
 * Tests BillSplitStore against its no-backup file and its in-memory StateFlow. restart() clears
 * the loaded flag and the held splits, so the next call must read the file as a new process would.
 * The tests cover add, resend and remove, and check that a failed read at start does not lose the
 * splits already saved.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.BillSplitRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.math.BigInteger

/** Job: bill splits are kept on the phone; unsent requests are sent again only with a wallet to be paid into. */
@RunWith(AppRunner::class)
class BillSplitStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A new process: nothing loaded, no splits in memory. */
    @Suppress("UNCHECKED_CAST")
    private fun restart() {
        // Reached by reflection, so renaming loaded or mutableSplits breaks this helper.
        BillSplitStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(BillSplitStore, false)
        (BillSplitStore::class.java.getDeclaredField("mutableSplits").apply { isAccessible = true }
            .get(BillSplitStore) as MutableStateFlow<List<BillSplitRecord>>).value = emptyList()
    }

    @Test
    fun splitIsStoredAndNotResentWithoutAWallet() = runBlocking {
        val friend = "0123456789abcdef0123456789abcdef"
        // A 3,000,000 split with one 1,500,000 share for the friend and requestSentAt still null.
        val record = BillSplitRecord("split-1", "group-1", 1_000L, BigInteger("3000000"), "ADA", "Dinner",
            listOf(BillSplitRecord.Entry(friend, BigInteger("1500000"), null)), includesMe = true)
        assertTrue(BillSplitStore.add(context, record))
        assertEquals(record, BillSplitStore.splits.value.last())
        // With no wallet to be paid into, resend returns false, and the share's requestSentAt
        // stays null.
        assertFalse(BillSplitStore.resend(context, record))
        assertEquals(null, BillSplitStore.splits.value.single { it.id == "split-1" }.shares.single().requestSentAt)
        assertTrue(BillSplitStore.remove(context, "split-1"))
        assertTrue(BillSplitStore.splits.value.none { it.id == "split-1" })
    }

    @Test
    fun aFailedReadAtStartLosesNoSavedSplit() = runBlocking {
        val friend = "0123456789abcdef0123456789abcdef"
        fun split(id: String) = BillSplitRecord(id, "group-1", 1_000L, BigInteger("3000000"), "ADA", "Dinner",
            listOf(BillSplitRecord.Entry(friend, BigInteger("1500000"), null)), includesMe = true)
        assertTrue(BillSplitStore.add(context, split("split-saved")))
        val file = File(context.noBackupFilesDir, "bill-splits-v1.bin")
        val saved = file.readBytes()
        restart()
        // Its first read after the start fails.
        file.writeBytes(byteArrayOf(1, 2, 3))
        // This add meets three unreadable bytes where the saved splits were.
        BillSplitStore.add(context, split("split-new"))
        // With the saved bytes back, the next add must read them again, so the failed read did not
        // leave the store treating an empty list as loaded.
        file.writeBytes(saved)
        BillSplitStore.add(context, split("split-new"))
        assertTrue(BillSplitStore.splits.value.any { it.id == "split-saved" })
    }
}
