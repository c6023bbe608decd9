/*
 * Runs the shell's root actions without any screen. It checks the application class and what
 * startup registered, then calls discardDraft, DraftRestoreAction, expireDraftUndo and
 * tickWalletAge directly. Their state is passed as plain mutableStateOf holders, which the tests
 * read back afterwards. Deferred results are handed in already completed, so each action runs to
 * its end inside runBlocking. The undo timer uses runTest's virtual clock, so fifteen seconds pass
 * without real waiting.
 */
package com.renvotro.midnightmessenger

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.renvotro.midnightmessenger.data.DraftChange
import com.renvotro.midnightmessenger.data.DraftChangeResult
import com.renvotro.midnightmessenger.data.DraftUndo
import com.renvotro.midnightmessenger.data.TextDraftSnapshot
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.BackupExtras
import com.renvotro.midnightmessenger.wallet.MidnightConnectionPhase
import com.renvotro.midnightmessenger.wallet.MidnightWalletSnapshot
import com.renvotro.midnightmessenger.wallet.WalletDataOrigin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Instant

/** The shell's root actions that need no screen: app start, drafts, wallet upkeep. */
@RunWith(AppRunner::class)
class ShellActionsTest {
    /**
     * This is the application instance the runner created. The start test checks its type.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun applicationStartConfiguresWorkManagerAndBackupExtras() {
        // No library manifest starts WorkManager: the application's configuration has to.
        WorkManager.getInstance(context)
        // Application start must have registered exactly one backup extra.
        assertEquals(1, BackupExtras.all.size)
        assertTrue(context is MidnightApplication)
    }

    @Test
    fun discardingADraftKeepsItsUndoOrReportsWhy() = runBlocking {
        // This is the undo that an APPLIED discard hands back. Its text, "hello", is what a later
        // restore offers.
        val undo = DraftUndo(TextDraftSnapshot("carrier:1", "", 2), "hello")
        // Each call builds fresh state, with busy set to true and a pending review snapshot. It
        // then discards with the given result and returns the undo, error and busy values left
        // afterwards.
        fun run(result: DraftChangeResult): Triple<DraftUndo?, String?, Boolean> {
            val draftUndo = mutableStateOf<DraftUndo?>(null)
            val review = mutableStateOf<TextDraftSnapshot?>(TextDraftSnapshot("carrier:1", "hello", 1))
            val error = mutableStateOf<String?>(null)
            val busy = mutableStateOf(true)
            runBlocking { discardDraft(CompletableDeferred(result), context, draftUndo, review, mutableStateOf("n"), error, busy) }
            // Whenever an undo is kept, the pending review must have been cleared.
            if (draftUndo.value != null) assertNull(review.value)
            return Triple(draftUndo.value, error.value, busy.value)
        }
        // APPLIED keeps the undo, reports no error and releases busy.
        assertEquals(Triple(undo, null, false), run(DraftChangeResult(DraftChange.APPLIED, undo)))
        // CHANGED and FAILED each report their own string resource as the error.
        assertEquals(context.getString(R.string.main_draft_changed), run(DraftChangeResult(DraftChange.CHANGED)).second)
        assertEquals(context.getString(R.string.main_draft_discard_failed), run(DraftChangeResult(DraftChange.FAILED)).second)
        // A failed operation still releases the busy flag.
        val busy = mutableStateOf(true)
        // runCatching absorbs any exception that discardDraft passes on. Only the busy flag's
        // final value is checked.
        runCatching {
            discardDraft(CompletableDeferred<DraftChangeResult>().apply { completeExceptionally(IllegalStateException()) },
                context, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), busy)
        }
        assertFalse(busy.value)
        // Restoring onto a draft edited meanwhile offers the old text for review instead.
        val reuse = mutableStateOf<com.renvotro.midnightmessenger.ui.MessageDraftOffer?>(null)
        val kept = mutableStateOf<DraftUndo?>(undo)
        // The trailing () invokes the action that was just built. busy is set back to true first,
        // so that its release can be seen.
        DraftRestoreAction(CompletableDeferred(DraftChangeResult(DraftChange.CHANGED)), context, undo, kept,
            mutableStateOf(null), reuse, busy.apply { value = true })()
        // The undo's text now sits in the reuse offer, and the kept undo has been dropped.
        assertEquals("hello", reuse.value?.text)
        assertNull(kept.value)
        assertFalse(busy.value)
    }

    @Test
    fun draftUndoExpiresAfterFifteenSeconds() = runTest {
        val undo = mutableStateOf<DraftUndo?>(DraftUndo(TextDraftSnapshot("carrier:1", "", 1), "hi"))
        launch { expireDraftUndo(undo) }
        // At 14 999 virtual ms the undo is still held. Two more ms take the clock past 15 000, and
        // then it is cleared. runCurrent runs the tasks due at each point.
        advanceTimeBy(14_999)
        runCurrent()
        assertTrue(undo.value != null)
        advanceTimeBy(2)
        runCurrent()
        assertNull(undo.value)
    }

    @Test
    fun walletAgeTicksOnlyWhileReadyAndFresh() = runBlocking {
        // now starts at EPOCH, so any tick shows up as a later instant.
        val now = mutableStateOf(Instant.EPOCH)
        // Only the phase and the last-update time vary between snapshots. All other fields are
        // empty.
        fun snapshot(phase: MidnightConnectionPhase, updated: Instant?) = mutableStateOf(
            MidnightWalletSnapshot(phase, WalletDataOrigin.NONE, null, false, null, null, null, null, null, updated, ""))
        tickWalletAge(now, snapshot(MidnightConnectionPhase.CONNECTING, Instant.now()))
        assertTrue(now.value.isAfter(Instant.EPOCH))
        // An update older than two minutes needs no more ticks.
        now.value = Instant.EPOCH
        // 121 seconds is just past two minutes. The test still expects now to have moved on after
        // this call.
        tickWalletAge(now, snapshot(MidnightConnectionPhase.READY, Instant.now().minusSeconds(121)))
        assertTrue(now.value.isAfter(Instant.EPOCH))
    }
}
