/*
 * Takes ChatDraftSync through one chat in a fixed order: a local edit, a newer draft from another
 * device, a stale copy, an undo, a copy arriving while sync is off, and a final clear. Each step
 * reads the result back through textFor, so each one starts from the text the step before left
 * behind. The draft file in noBackupFilesDir is checked to exist after the first edit and to be
 * gone after clear.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Job: drafts sync with the user's own devices (installed by MidnightApplication, fed by the composer and the sync). */
@RunWith(AppRunner::class)
class ChatDraftSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val chat = "0f0e0d0c-0b0a-4909-8807-060504030201"
    private val file = File(context.noBackupFilesDir, ChatDraftSync.FILE)

    /**
     * Polls every 50 ms for up to five seconds and returns either way. The caller asserts
     * afterwards, so the file need not exist yet when edited returns.
     */
    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    @Test
    fun localDraftIsStoredAndANewerPeerDraftReplacesItUndoably() = runBlocking {
        ChatDraftSync.edited(context, chat, "hello", 5, null, null)
        assertEquals("hello", ChatDraftSync.textFor(chat))
        waitFor { file.exists() }
        assertTrue(file.exists())

        // Started undispatched on the calling thread, so the collector is already waiting on
        // updates before received emits. If it were started after received, it could miss that
        // emission.
        val update = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { ChatDraftSync.updates.first() }
        // One millisecond past now, so the peer copy is newer than the local edit made just
        // before.
        val later = System.currentTimeMillis() + 1
        ChatDraftSync.received(context, listOf(ChatPayload.DraftSync(chat, "from my tablet", 3, null, null, later, 2, later)))
        val applied = update.await()
        assertEquals("from my tablet", ChatDraftSync.textFor(chat))
        assertEquals("hello", applied.previous?.text)
        // An older copy from another device never wins.
        ChatDraftSync.received(context, listOf(ChatPayload.DraftSync(chat, "stale", null, null, null, later - 60_000, 3, later)))
        assertEquals("from my tablet", ChatDraftSync.textFor(chat))

        ChatDraftSync.undo(context, applied)
        assertEquals("hello", ChatDraftSync.textFor(chat))

        // With sync off, peer drafts are ignored.
        ChatDraftSync.setEnabled(context, false)
        // later + 5_000 makes this the newest copy so far, so only the disabled setting explains
        // why it is dropped.
        ChatDraftSync.received(context, listOf(ChatPayload.DraftSync(chat, "ignored", null, null, null, later + 5_000, 2, later)))
        assertEquals("hello", ChatDraftSync.textFor(chat))
        ChatDraftSync.setEnabled(context, true)

        // clear removes the draft file at once, with no wait before the check.
        ChatDraftSync.clear()
        assertFalse(file.exists())
    }
}
