/*
 * Checks deleting messages and the local message timer against a fake phone store. `thread` writes
 * texts into the phone's store, syncs them through `CarrierInboxSync`, finds the one conversation
 * with that address and loads a history page for it. The first test deletes one reviewed message
 * and checks the phone's `sms` table, the message list and the preview. It then shows that a copy
 * edited since review is refused, and that a failed text comes back as a draft. The second test
 * sets a one-day timer, asks `MessageExpiryWorker` for a sweep and polls until both copies of the
 * old message are gone.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.CarrierInboxSync
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.loadHistoryPage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Job 17 (deleting reviewed messages here and in the phone's store; a failed text back as a draft)
 *  and job 18 (the local message timer's expiry sweep). */
@RunWith(AppRunner::class)
class MessageLifecycleTest {
    /**
     * A getter, so each use builds a new repository over the DAO from
     * `EncryptedInboxDatabase.get(app)` and a new `AndroidInboxCipher`.
     */
    private val inbox get() = UnifiedConversationRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher())

    /**
     * Each text goes into the phone's `box` with its own date. A failed refresh or history load
     * throws, failing the test. `single` also throws unless exactly one synced conversation has
     * this address.
     */
    private fun thread(phone: com.renvotro.midnightmessenger.carrier.TelephonyStandIn, address: String, vararg texts: Pair<String, Long>, box: String = "inbox") = runBlocking {
        texts.forEach { (body, date) -> Phone.sms(address, body, date, box) }
        CarrierInboxSync.refresh(app).getOrThrow()
        val conversation = inbox.observeInbox().first().single { it.address == address }
        loadHistoryPage(app, conversation, null).getOrThrow()
        conversation
    }

    /**
     * Counts rows in the phone's `sms` table whose body equals `body` exactly. The body is bound
     * as a query argument, and `use` closes the cursor.
     */
    private fun count(phone: com.renvotro.midnightmessenger.carrier.TelephonyStandIn, body: String) =
        phone.db.rawQuery("SELECT COUNT(*) FROM sms WHERE body = ?", arrayOf(body)).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun deletingReviewedMessagesRemovesThemHereAndOnThePhone() = runBlocking {
        val phone = Phone.install()
        val now = System.currentTimeMillis()
        // The dates rise from 60 s to 10 s ago, so "and me" is the newest. It must stay the
        // preview after "delete me" is removed, and the list reads oldest first.
        val chat = thread(phone, "+15551230601", "keep me" to now - 60_000, "delete me" to now - 30_000, "and me" to now - 10_000)
        val shown = inbox.observeMessages(chat.id).first()
        assertEquals(MessageRemovalResult.REMOVED, AndroidMessageLifecycle.delete(app, chat.id, shown.single { it.body == "delete me" }).await())
        assertEquals(0, count(phone, "delete me"))
        assertEquals(listOf("keep me", "and me"), inbox.observeMessages(chat.id).first().map { it.body })
        assertEquals("and me", inbox.find(chat.id)!!.preview)
        // A message changed since it was reviewed is left alone.
        val stale = inbox.observeMessages(chat.id).first().single { it.body == "and me" }.copy(body = "something else")
        assertEquals(MessageRemovalResult.CHANGED, AndroidMessageLifecycle.delete(app, chat.id, stale).await())
        // The refused delete leaves the phone's row in place.
        assertEquals(1, count(phone, "and me"))

        // The `"failed"` box is what makes the synced message show as FAILED; `retryDraft` is
        // expected to return its body as the draft text.
        val failedChat = thread(phone, "+15551230602", "try again" to now - 5_000, box = "failed")
        val failed = inbox.observeMessages(failedChat.id).first().single()
        assertEquals("FAILED", failed.deliveryState)
        assertEquals("try again", AndroidMessageLifecycle.retryDraft(app, failedChat.id, failed))
    }

    @Test
    fun timerSweepRemovesMessagesOlderThanTheChatTimer() {
        val phone = Phone.install()
        val day = LocalMessageTimer.DAY.millis
        val now = System.currentTimeMillis()
        // "old news" is 2 days old and "fresh" half a day. Under a one-day timer only "old news"
        // is past it.
        val chat = thread(phone, "+15551230603", "old news" to now - 2 * day, "fresh" to now - day / 2)
        val options = AndroidChatOptions.get(app)
        runBlocking {
            // Waits for the saved options to load before reading them. A chat with no saved entry
            // starts from default `ChatOptions`.
            options.retryLoad().join()
            val current = options.state.value.entries[chat.id] ?: ChatOptions()
            // The timer is dated three days back, before both messages, so its start does not
            // shield "old news".
            assertEquals(true, options.setLocalRetention(chat.id, LocalMessageTimer.DAY, now - 3 * day, current).await())
        }
        // MainActivity's resume asks for a sweep; WorkManager runs it.
        MessageExpiryWorker.refresh(app)
        // `await` keeps polling while the block gives null. `takeIf` gives null until the chat
        // holds only "fresh".
        await("the sweep") { runBlocking { inbox.observeMessages(chat.id).first() }.map { it.body }.takeIf { it == listOf("fresh") } }
        await("the phone's copy") { count(phone, "old news").takeIf { it == 0 } }
        assertEquals(1, count(phone, "fresh"))
    }
}
