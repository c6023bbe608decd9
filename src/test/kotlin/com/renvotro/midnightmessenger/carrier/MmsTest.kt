package com.renvotro.midnightmessenger.carrier

import android.app.Activity
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.sendMms
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 9 and 11: a picked photo is fitted to the carrier's MMS limit and staged encrypted, then
 *  sent through Android's MMS service, as MainActivity's attachment and send actions do.
 *  Job 12: a picture message arrives — the WAP push notice, the download through Android's MMS
 *  service into the app's receive provider, then decoding and saving into the inbox. */
@RunWith(AppRunner::class)
class MmsTest {
    private val inbox get() = UnifiedConversationRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher())


    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun pickedPhotoIsFittedStagedAndSent() {
        Phone.install()
        Phone.oneSim()
        shadowOf(app.getSystemService(android.telephony.CarrierConfigManager::class.java))
            .setConfigForSubId(3, android.os.PersistableBundle().apply { putInt("maxMessageSize", 100_000) })
        // The activity the actions run in (attached; they need no screen).
        val activity = org.robolectric.Robolectric.buildActivity(com.renvotro.midnightmessenger.MainActivity::class.java).get()
        val conversation = runBlocking { NewSmsConversation.open(app, "+15551230510", null) }
        // A 1200x900 photo, far past what the carrier takes.
        val picked = Phone.picked("picked.jpg", "image/jpeg", java.io.ByteArrayOutputStream().also { out ->
            val bitmap = android.graphics.Bitmap.createBitmap(1200, 900, android.graphics.Bitmap.Config.ARGB_8888)
            val noise = java.util.Random(5)
            for (y in 0 until 900 step 3) for (x in 0 until 1200 step 3) bitmap.setPixel(x, y, noise.nextInt())
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out)
        }.toByteArray())
        val dao = EncryptedInboxDatabase.get(app).inboxDao()
        val store = EncryptedMmsStagingStore(app)
        val transactions = com.renvotro.midnightmessenger.data.MmsTransactionRepository(dao, AndroidInboxCipher(), app)
        val results = mutableListOf<String>()
        Phone.offMain {
            com.renvotro.midnightmessenger.MmsAttachmentStaging(activity, 3, picked, MediaAttachmentProcessor(app),
                com.renvotro.midnightmessenger.messaging.MediaQuality.STANDARD, transactions, conversation.id, CarrierImageTranscoder(app), lazy { store }) { results += it }.run()
        }
        val attachment = runBlocking { dao.observeMmsAttachments(conversation.id).first() }.single()
        assertEquals("READY", attachment.processingState)
        val fitted = store.readBytes(attachment.processedPayloadId!!, 100_000)
        assertEquals(true, fitted.size < 100_000 && attachment.actualOutputBytes == fitted.size.toLong())

        Phone.offMain { activity.sendMms(3, conversation, "From the hill", listOf(attachment.id), { results += it }) }
        assertEquals(2, results.size)
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(3)).lastSentMultimediaMessageParams
        val id = sent.contentUri.lastPathSegment!!
        assertEquals(PlatformMmsSender.uri(app, id), sent.contentUri)
        val row = runBlocking { dao.mmsTransaction(id) }!!
        assertEquals("SENDING", row.state)
        // What the send provider serves Android is the message as composed: text and the fitted photo.
        val pdu = IncomingMmsCodec.decode(Phone.retrieved(store.readBytes(row.stagedPayloadId!!, 100_000), "+15551230599"))
        assertEquals("From the hill", pdu.text)
        org.junit.Assert.assertArrayEquals(fitted, pdu.attachments.single().bytes)
        // Android reports the send done.
        app.sendOrderedBroadcast(shadowOf(sent.sentIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        await("the sent state") { runBlocking { dao.mmsTransaction(id) }?.state?.takeIf { it != "SENDING" } }
        assertEquals("SENT", runBlocking { dao.mmsTransaction(id) }!!.state)
    }

    @Test
    fun pictureMessageIsNoticedDownloadedAndSaved() {
        Phone.install()
        Phone.oneSim()
        val photo = ByteArray(2000) { (it % 251).toByte() }
        val message = Phone.retrieved(PlatformMmsPdu.encode(app, "+15551230500", "Look at this", listOf(MmsWirePart("image/jpeg", photo)), 300_000), "+15551230501")
        app.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
            .putExtra("data", Phone.mmsNotice("+15551230501", "http://mmsc.example/m/7", message.size))
            .setClass(app, WapPushDeliverReceiver::class.java))
        val sim = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(3))
        val download = await("the download request") { sim.lastDownloadedMultimediaMessageParams }
        assertEquals("http://mmsc.example/m/7", download.locationUrl)
        val waiting = await("the waiting row") { runBlocking { inbox.observeInbox().first() }.firstOrNull { it.address == "+15551230501" } }
        assertEquals("Picture message waiting to download", waiting.preview)

        // Android's MMS service writes the message through the app's receive provider, which stages
        // it and marks the attempt downloaded. (Robolectric cannot close that pipe without
        // --add-opens java.base/java.io, so the commit the pipe reader makes is made here.)
        val id = PlatformMmsReceiver.id(app, download.contentUri)!!
        val dao = EncryptedInboxDatabase.get(app).inboxDao()
        val staged = EncryptedMmsStagingStore(app).stageBytes(message, "application/vnd.wap.mms-message", "received.pdu")
        assertEquals(1, runBlocking { dao.advanceIncomingMms(id, "DOWNLOADING", "DOWNLOADED", staged.id, 1) })
        val done = shadowOf(download.downloadedIntent).savedIntent
        app.sendOrderedBroadcast(done, null, null, null, Activity.RESULT_OK, null, null)
        val saved = await("the saved message") { runBlocking { inbox.observeMessages(waiting.id).first() }.firstOrNull() }
        assertEquals("Look at this", saved.body)
        assertEquals(false, saved.outgoing)
    }
}
