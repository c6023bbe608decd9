/*
 * Fills the phone's SMS store with 120 unread texts and one picture message, all from one number.
 * CarrierInboxSync.refresh creates the inbox conversation. loadHistoryPage then pages through it:
 * the first call takes 100 messages and returns a cursor, and the second takes the remaining 21
 * and returns none. The test checks order, direction and the MMS parts. Last, markThreadRead must
 * set every sms row read and leave each row's type unchanged.
 */
package com.renvotro.midnightmessenger.carrier

import android.provider.Telephony
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.loadHistoryPage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Job 4 (a thread's SMS and MMS history, a page at a time) and job 5 (marking the thread read). */
@RunWith(AppRunner::class)
class CarrierHistoryTest {
    /**
     * Each read builds a new repository over the same database singleton.
     */
    private val inbox get() = UnifiedConversationRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher())

    @Test
    fun historyPagesThroughSmsAndMmsThenTheThreadIsMarkedRead() = runBlocking {
        val phone = Phone.install()
        val from = "+15551230201"
        val start = 1_800_000_000_000L
        // Text i is dated i seconds after start. Even i goes to the inbox and odd i to sent, so
        // text 1 is outgoing. Every text has read = 0.
        repeat(120) { i -> Phone.sms(from, "text $i", start + i * 1000L, box = if (i % 2 == 0) "inbox" else "sent", read = 0) }
        // An MMS between the 60th and 61st texts, on the provider's seconds clock.
        Phone.mms(from, (start + 60_500L) / 1000, "Beach day")
        // getOrThrow turns a failed refresh into a test failure before the conversation is looked
        // up.
        CarrierInboxSync.refresh(app).getOrThrow()
        val conversation = inbox.observeInbox().first().single { it.address == from }

        val first = loadHistoryPage(app, conversation, null).getOrThrow()
        // 121 messages in all, with 100 on the first page.
        assertEquals(100, first.imported)
        assertNotNull(first.next)
        val second = loadHistoryPage(app, conversation, first.next).getOrThrow()
        // 121 − 100 = 21 remain, and there is no further cursor.
        assertEquals(21, second.imported)
        assertNull(second.next)
        val messages = inbox.observeMessages(conversation.id).first()
        assertEquals(121, messages.size)
        // Only the plain texts are compared, and they must keep their date order.
        assertEquals((0 until 120).map { "text $it" }, messages.filter { it.mms == null }.map { it.body })
        val picture = messages.single { it.mms != null }
        assertEquals("Beach day", picture.body)
        assertEquals(from, picture.mms!!.sender)
        assertEquals(listOf("image/jpeg" to "beach.jpg"), picture.mms!!.parts.map { it.mime to it.name })
        // The MMS date is (1_800_000_000_000 + 60_500) / 1000 = 1_800_000_060 s, the same instant
        // as text 60. The expected slice [60, 63) places text 60 first, then the picture, then
        // text 61.
        assertEquals(listOf("text 60", "Beach day", "text 61"), messages.map { it.body }.subList(60, 63))
        assertEquals(true, messages.single { it.body == "text 1" }.outgoing)

        // The conversation id is "carrier:" followed by the provider's thread id. Stripping the
        // prefix gives the thread id that markThreadRead takes.
        CarrierInboxSync.markThreadRead(app, conversation.id.removePrefix("carrier:").toLong())
        // All 120 texts started unread, so a count of 0 means every row was marked read.
        phone.db.rawQuery("SELECT COUNT(*) FROM sms WHERE read = 0", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
        // Text 1 was stored as sent. Marking the thread read must change only the read flag.
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, phone.db.rawQuery("SELECT type FROM sms WHERE body = 'text 1'", null).use { it.moveToFirst(); it.getInt(0) })
    }
}
