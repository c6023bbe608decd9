package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

/** Job 22: a chat's text draft as the composer keeps it — typed, saved encrypted after a pause,
 *  discarded and brought back by undo. (Cleared after a send: SmsSendTest.) */
@RunWith(AppRunner::class)
class ChatDraftsTest {
    @Test
    fun typedDraftIsSavedEncryptedAndDiscardCanBeUndone() = runBlocking {
        val drafts = ChatDrafts.get(app)
        val id = "carrier:9901"
        val state = drafts.state(id)
        await("the draft to load") { drafts.snapshot(id) }
        drafts.update(id, "Meet at")
        drafts.update(id, "Meet at the pier")
        await("the save") { state.value.takeIf { it.saved && it.text == "Meet at the pier" } }
        val files = java.io.File(app.noBackupFilesDir, "chat-text-drafts").listFiles()!!.toList()
        assertFalse(files.isEmpty())
        assertFalse(files.any { String(it.readBytes(), Charsets.ISO_8859_1).contains("pier") })
        val discarded = drafts.discard(drafts.snapshot(id)!!).await()
        assertEquals(DraftChange.APPLIED, discarded.change)
        assertEquals("", state.value.text)
        assertEquals(DraftChange.APPLIED, drafts.undo(assertNotNullAnd(discarded.undo)).await().change)
        assertEquals("Meet at the pier", state.value.text)
        // A discard from a stale review (the draft changed since) does nothing.
        val stale = drafts.snapshot(id)!!
        drafts.update(id, "Meet at the pier at 6")
        assertEquals(DraftChange.CHANGED, drafts.discard(stale).await().change)
        assertEquals("Meet at the pier at 6", state.value.text)
    }

    private fun <T> assertNotNullAnd(value: T?): T { assertNotNull(value); return value!! }
}
