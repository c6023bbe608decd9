/*
 * Seeds three texts, syncs them into the encrypted inbox, and drives the repository's inbox flow
 * through two state flows, one for the query and one for the archive view. shown takes the first
 * emission for the current values, keeps only this test's addresses and maps the rows to previews,
 * so each assertion sees the state right after a change. The test then archives a batch, checks
 * that a refresh keeps it, undoes it, and marks the unread chat read.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.CarrierInboxSync
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 3: the unified inbox list — search, the archive view, archiving a batch and undoing it,
 *  marking a chat read. */
@RunWith(AppRunner::class)
class InboxListTest {
    @Test
    fun searchArchiveUndoAndMarkRead() = runBlocking {
        Phone.install()
        // read = 0 makes this the only unread chat.
        Phone.sms("+15551230301", "Café on Friday?", 1_800_000_000_000L, read = 0)
        Phone.sms("+15551230302", "Parcel delivered", 1_800_000_100_000L)
        Phone.sms("+447700900303", "Rent reminder", 1_800_000_200_000L)
        CarrierInboxSync.refresh(app).getOrThrow()
        val inbox = UnifiedConversationRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher())
        val query = MutableStateFlow("")
        val archived = MutableStateFlow(false)
        val ours = setOf("+15551230301", "+15551230302", "+447700900303")
        // A local suspend function that reads one emission per call.
        suspend fun shown() = inbox.observeInbox(query, archived).first().filter { it.address in ours }.map { it.preview }

        // Newest first: timestamps rise by 100 000 ms from the café text to the rent text.
        assertEquals(listOf("Rent reminder", "Parcel delivered", "Café on Friday?"), shown())
        // Accents are folded, and a number is found by its digits however it is typed.
        query.value = "cafe"
        assertEquals(listOf("Café on Friday?"), shown())
        // The digits 5551230302 match the stored +15551230302.
        query.value = "(555) 123-0302"
        assertEquals(listOf("Parcel delivered"), shown())

        query.value = ""
        val rows = inbox.observeInbox().first().filter { it.address in ours }
        // The two +1 numbers are archived together; undo takes the returned batch.
        val batch = inbox.archiveBatch(rows.filter { it.address.startsWith("+1") }.map { it.id }.toSet(), true)
        assertEquals(listOf("Rent reminder"), shown())
        archived.value = true
        assertEquals(listOf("Parcel delivered", "Café on Friday?"), shown())
        // A refresh from the phone keeps the archive choice.
        CarrierInboxSync.refresh(app).getOrThrow()
        assertEquals(listOf("Parcel delivered", "Café on Friday?"), shown())
        // Undo returns 2, the number of chats it brought back.
        assertEquals(2, inbox.undoArchiveBatch(batch))
        archived.value = false
        assertEquals(3, shown().size)

        val unread = rows.single { it.preview.startsWith("Café") }
        // The café chat counts 1 unread before markRead.
        assertEquals(1, unread.unread)
        inbox.markRead(unread.id)
        assertTrue(inbox.find(unread.id)!!.unread == 0)
    }
}
