/*
 * Plays a picture message's arrival through the app's receive path under Robolectric, then checks
 * the inbox and thread UI. It encodes a retrieved PDU with one 2000-byte JPEG part and delivers a
 * WAP push notice for it to WapPushDeliverReceiver. It then waits for the app's download request
 * on subscription 3 and plays Android's side of the download: it stages the PDU bytes, moves the
 * inbox row to DOWNLOADED and replays the completion intent with RESULT_OK. The screen checks run
 * only after the repository shows the saved message.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.Activity
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A picture message that arrives while the app is in use: one unread message, its photo in its own bubble. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ReceivedPictureTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Joins the visible strings with " | " and is passed as each assertion's message, so a failed
     * check prints what the screen showed.
     */
    private fun text() = rule.screenText().joinToString(" | ")

    @Test
    fun aReceivedPictureShowsInItsMessageNotTheComposer() {
        Phone.install()
        Phone.oneSim()
        NewUser.start(rule)
        // The notice, then Android's download into the app's receive provider (as MmsTest brings it in).
        val message = Phone.retrieved(PlatformMmsPdu.encode(app, "+15551230700", "From the ferry", listOf(MmsWirePart("image/jpeg", ByteArray(2000) { (it % 251).toByte() })), 300_000), "+15551230701")
        // The notice carries the MMSC location and message.size, the length of the encoded PDU
        // that the download below supplies; "+15551230701" is the thread the test later opens.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
            .putExtra("data", Phone.mmsNotice("+15551230701", "http://mmsc.example/m/9", message.size))
            .setClass(app, WapPushDeliverReceiver::class.java))
        // Polls until the shadow of subscription 3's SmsManager records a download; its params
        // supply the content URI and the completion intent used below.
        val download = await("the download request") { shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(3)).lastDownloadedMultimediaMessageParams }
        val dao = EncryptedInboxDatabase.get(app).inboxDao()
        // The shadow performs no real download, so the test stores the PDU bytes itself in the
        // encrypted staging store.
        val staged = EncryptedMmsStagingStore(app).stageBytes(message, "application/vnd.wap.mms-message", "received.pdu")
        // Finds the row by the download's content URI and moves it from DOWNLOADING to DOWNLOADED,
        // pointing at the staged id; the !! fails the test if no row matches.
        runBlocking { dao.advanceIncomingMms(PlatformMmsReceiver.id(app, download.contentUri)!!, "DOWNLOADING", "DOWNLOADED", staged.id, 1) }
        // Replays the download's saved intent as an ordered broadcast with RESULT_OK. This happens
        // after the row already points at the staged bytes.
        app.sendOrderedBroadcast(shadowOf(download.downloadedIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        val inbox = UnifiedConversationRepository(dao, AndroidInboxCipher())
        // Waits for the repository's first inbox emission to hold a conversation whose preview is
        // the message text, so the UI checks don't race the save.
        await("the saved message") { runBlocking { inbox.observeInbox().first() }.firstOrNull { it.preview == "From the ferry" } }

        // One message, one unread.
        assertTrue(text(), rule.waitForText("From the ferry"))
        // A "1" and no "2" on screen means the single arrival is counted once as unread.
        assertTrue(text(), "1" in rule.screenText() && "2" !in rule.screenText())
        assertTrue(text(), rule.tap("+15551230701"))
        // The photo shows inside the thread as its own attachment bubble.
        assertTrue(text(), rule.waitForText("Attachment 1.jpg"))
        // No "Remove attachment" control and no "Review MMS" text means the received picture did
        // not land in the composer as an outgoing draft.
        assertFalse(text(), rule.onAllNodes(hasContentDescription("Remove attachment")).fetchSemanticsNodes().isNotEmpty())
        assertFalse(text(), "Review MMS" in rule.screenText())
    }
}
