package com.renvotro.midnightmessenger.carrier

import android.app.Activity
import android.provider.Telephony
import android.telephony.SmsManager
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 7 (send an SMS through SmsSendCoordinator, then the sent/delivered reports) and job 6
 *  (a new SMS conversation from a typed number). */
@RunWith(AppRunner::class)
class SmsSendTest {
    private val inbox get() = UnifiedConversationRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher())


    @Test
    fun sendHandsTheTextToTheSimAndFollowsItsReports() {
        val phone = Phone.install()
        Phone.oneSim()
        // The new-message screen opens the thread for a typed number; the same number gives the same thread.
        val conversation = runBlocking { NewSmsConversation.open(app, "+1 (555) 123-0101", "Ada") }
        assertEquals(conversation.id, runBlocking { NewSmsConversation.open(app, "+15551230101", null) }.id)
        assertEquals("Ada", conversation.displayName)
        // The composer keeps what is typed as the chat's draft; a handed-off text clears it.
        val drafts = com.renvotro.midnightmessenger.data.ChatDrafts.get(app)
        drafts.state(conversation.id)
        await("the draft") { drafts.snapshot(conversation.id) }
        drafts.update(conversation.id, "See you soon")
        val plan = AndroidSmsPlanning.prepare(app, "See you soon", null)
        val queue = SmsSendCoordinator.get(app)
        assertTrue(queue.start(OutgoingSmsRequest(conversation.id, conversation.address, "See you soon", plan.subscriptionId, plan.partCount, plan.usesPhoneDefault)))
        val done = await("the send") { queue.state(conversation.id).value.takeUnless { it.busy }?.feedback }
        assertEquals(SmsSendFeedback.HANDOFF, done)
        assertEquals(null, drafts.snapshot(conversation.id)?.text?.takeIf(String::isNotEmpty))

        val sim = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(3))
        val sent = sim.lastSentTextMessageParams
        assertEquals("+15551230101", sent.destinationAddress)
        assertEquals("See you soon", sent.text)
        val message = runBlocking { inbox.observeMessages(conversation.id).first() }.single()
        assertEquals("SENDING", message.deliveryState)
        assertEquals("See you soon", runBlocking { inbox.find(conversation.id) }!!.preview)
        phone.db.rawQuery("SELECT type FROM sms", null).use { it.moveToFirst(); assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, it.getInt(0)) }

        // The radio reports the part sent: the local row and the provider's outbox copy follow.
        app.sendOrderedBroadcast(shadowOf(sent.sentIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        await("the sent report") { runBlocking { inbox.observeMessages(conversation.id).first() }.single().deliveryState.takeIf { it == "SENT" } }
        await("the provider row") { phone.db.rawQuery("SELECT type FROM sms", null).use { it.moveToFirst(); it.getInt(0).takeIf { t -> t == Telephony.Sms.MESSAGE_TYPE_SENT } } }
    }

    @Test
    fun changedPartCountStopsTheSendBeforeAnythingIsStored() {
        val phone = Phone.install()
        Phone.oneSim()
        val conversation = runBlocking { NewSmsConversation.open(app, "+15551230102", null) }
        val queue = SmsSendCoordinator.get(app)
        // The reviewed plan said two parts; the text now goes in one, so nothing is handed to the SIM.
        queue.start(OutgoingSmsRequest(conversation.id, conversation.address, "short", 3, 2, false))
        await("the send") { queue.state(conversation.id).value.takeUnless { it.busy }?.feedback }
        assertEquals(SmsSendProblem.PARTS_CHANGED, queue.state(conversation.id).value.problem)
        assertEquals(null, shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(3)).lastSentTextMessageParams)
        assertFalse(runBlocking { inbox.observeMessages(conversation.id).first() }.any())
        phone.db.rawQuery("SELECT COUNT(*) FROM sms", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }
}
