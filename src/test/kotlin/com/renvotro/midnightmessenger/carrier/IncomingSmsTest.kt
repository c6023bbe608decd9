/*
 * Covers incoming carrier texts in three tests. In the first, an SMS_DELIVER broadcast to
 * SmsDeliverReceiver must land as an unread row in the phone's sms table, then as an unread
 * encrypted inbox row, and must post a notification whose intent opens that thread. In the second,
 * with no SMS role, IncomingSmsPersister must fail and write nothing. In the third, rows written
 * straight into the provider must show up after CarrierInboxSync.refresh. Phone.await polls while
 * idling the main looper, because the receiver's work finishes off the test thread.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.notifications.SmsNotificationPolicy
import com.renvotro.midnightmessenger.notifications.SmsNotifications
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 13, 2 and 24: a text arrives as the default SMS app receives it, lands in the phone's
 *  SMS store, comes into the encrypted unified inbox and is alerted for. */
@RunWith(AppRunner::class)
class IncomingSmsTest {
    /**
     * Each read builds a new repository over the same database singleton.
     */
    private val inbox get() = UnifiedConversationRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher())

    @Test
    fun arrivingTextIsSavedImportedAndAlerted() {
        val phone = Phone.install()
        // Notifications are enabled first, so the alert awaited below gets posted.
        SmsNotifications.setEnabled(app, true)
        // Two PDUs, "Dinner at eight" and " tonight" (with a leading space), go in one broadcast.
        // They must be joined into the single body "Dinner at eight tonight".
        app.sendBroadcast(Phone.smsDeliver("+15551230001", "Dinner at eight", " tonight").setClass(app, SmsDeliverReceiver::class.java))
        // await tries 20 times a second for 10 seconds (200 tries) before it fails with "timed out
        // waiting for the inbox row".
        val row = await("the inbox row") { inbox.observeInbox().first().firstOrNull { it.address == "+15551230001" } }
        assertEquals("Dinner at eight tonight", row.preview)
        // One new incoming text gives an unread count of 1.
        assertEquals(1, row.unread)
        phone.db.rawQuery("SELECT body, type, read, thread_id FROM sms", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("Dinner at eight tonight", it.getString(0))
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, it.getInt(1))
            // read = 0: the stored text is left unread.
            assertEquals(0, it.getInt(2))
            // The inbox row id is "carrier:" plus the provider's thread id, which links the two
            // stores.
            assertEquals("carrier:${it.getLong(3)}", row.id)
        }
        // The first notification posted is taken as the text's alert.
        val posted = await("the alert") { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull() }
        // The alert opens the thread it is about, in the form MainActivity reads back.
        val open = shadowOf(posted.contentIntent).savedIntent
        // SmsNotificationPolicy.threadId must read the same thread id back from the intent's
        // action and data string.
        assertEquals(row.id.removePrefix("carrier:").toLong(), SmsNotificationPolicy.threadId(open.action, open.dataString))
    }

    @Test
    fun textIsRefusedUnlessTheAppIsTheDefaultSmsApp() {
        // The telephony provider is registered, but the SMS role and permissions are not granted.
        val phone = Phone.install(defaultSmsApp = false)
        // persist is called directly, with no broadcast, and gives back a Result.
        val saved = IncomingSmsPersister.persist(app, Phone.smsDeliver("+15551230002", "hello"))
        assertTrue(saved.isFailure)
        // The failure must leave the sms table empty.
        phone.db.rawQuery("SELECT COUNT(*) FROM sms", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }

    @Test
    fun carrierThreadsComeIntoTheInboxOnRefresh() {
        val phone = Phone.install()
        val resolver = app.contentResolver
        // Because no thread_id is given, the provider assigns one from the address. Both rows
        // therefore share a single thread.
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, android.content.ContentValues().apply {
            put("address", "+15551230003"); put("body", "first"); put("date", 1_800_000_000_000L); put("read", 1)
        })
        resolver.insert(Telephony.Sms.Sent.CONTENT_URI, android.content.ContentValues().apply {
            put("address", "+15551230003"); put("body", "latest reply"); put("date", 1_800_000_100_000L); put("read", 1)
        })
        // The refresh is expected to report 1 here, where both rows belong to one thread.
        assertEquals(1, kotlinx.coroutines.runBlocking { CarrierInboxSync.refresh(app) }.getOrThrow())
        val row = kotlinx.coroutines.runBlocking { inbox.observeInbox().first() }.single { it.address == "+15551230003" }
        // The preview is the newer of the two rows: the sent reply, dated 100 s later.
        assertEquals("latest reply", row.preview)
        // Both rows were inserted with read = 1, so nothing is unread.
        assertEquals(0, row.unread)
        assertEquals(com.renvotro.midnightmessenger.model.ChannelSecurity.CARRIER_SMS, row.security)
    }
}
