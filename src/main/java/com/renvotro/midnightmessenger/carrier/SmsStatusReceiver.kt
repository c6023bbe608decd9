/*
 * Handles sent and delivery broadcasts for each outgoing SMS part and turns each one into a
 * success flag. It stores that flag per part through the repository, then updates reliability
 * events and the SMS provider row. goAsync keeps the broadcast alive while this work runs on the
 * IO dispatcher, and finish runs on every path once work starts. Intents with no message id, an
 * unknown action or an invalid part index are dropped before any work begins.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.SmsMessage
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Records sent and delivered reports for each SMS part in the inbox and
 * mirrors the resulting status into the SMS provider row.
 */
class SmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without the local message id there is nothing to attach the report to, so the broadcast
        // is ignored.
        val localId = intent.getStringExtra("local_message_id") ?: return
        val phase = when (intent.action) {
            "com.renvotro.midnightmessenger.SMS_SENT" -> "SENT"
            "com.renvotro.midnightmessenger.SMS_DELIVERED" -> "DELIVERED"
            else -> return
        }
        val success = when {
            // A result code other than OK fails both phases. A sent report with RESULT_OK counts
            // as success without further checks.
            resultCode != Activity.RESULT_OK -> false
            phase == "SENT" -> true
            else -> runCatching {
                // Only the 3gpp and 3gpp2 formats are accepted. A missing or different format
                // gives false.
                val format = intent.getStringExtra("format").takeIf { it in setOf("3gpp", "3gpp2") }
                    ?: return@runCatching false
                // The PDU extra is parsed twice: once for its status and once to confirm it is a
                // status report.
                SmsHistoryPolicy.confirmsDelivery(
                    format,
                    intent.getByteArrayExtra("pdu")?.let { pdu ->
                        SmsMessage.createFromPdu(pdu, format)?.status
                    },
                    intent.getByteArrayExtra("pdu")
                        ?.let { pdu -> SmsMessage.createFromPdu(pdu, format)?.isStatusReportMessage } == true,
                )
            }.getOrDefault(false)
        }
        val part = intent.getIntExtra("part", -1)
        val total = intent.getIntExtra("part_count", 0)
        // Rejects counts outside 1 to 1000 and indexes outside the count. For example, part 3 with
        // part_count 3 is dropped, because indexes run from 0 to 2.
        if (total !in 1..1000 || part !in 0 until total) return
        val uri = intent.getStringExtra("provider_uri")?.let(Uri::parse)
        // finish in the finally block releases the broadcast whether the work succeeds, fails,
        // returns early or is cancelled.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = UnifiedConversationRepository(
                    EncryptedInboxDatabase.get(context).inboxDao(),
                    AndroidInboxCipher(),
                )
                // Returns the message's overall status from before and after this part's report.
                val result = repository.recordSmsPartStatus(localId, part, total, phase, success)
                val current = result.current
                // Events are recorded only when the status changes, so a report that leaves it
                // unchanged adds no event.
                if (result.previous != result.current) when (current) {
                    "DELIVERED" -> AndroidSmsReliability.record(context, SmsReliabilityEvent.DELIVERY_CONFIRMED)
                    "SENT" -> AndroidSmsReliability.record(context, SmsReliabilityEvent.SENT_CONFIRMED)
                    "DELIVERY_UNKNOWN" -> AndroidSmsReliability.record(context, SmsReliabilityEvent.DELIVERY_UNCONFIRMED)
                    "FAILED" -> AndroidSmsReliability.record(context, SmsReliabilityEvent.SENT_FAILED)
                }
                if (phase == "SENT" && uri != null) {
                    // Sent-like statuses map to provider type 2 and FAILED maps to 5. Any other
                    // status returns early, which still runs the finally block.
                    val providerType = when (current) {
                        "DELIVERED", "SENT", "DELIVERY_UNKNOWN" -> 2
                        "FAILED" -> 5
                        else -> null
                    } ?: return@launch
                    context.contentResolver.update(uri, ContentValues().apply { put("type", providerType) }, null, null)
                }
                if (phase == "DELIVERED" && current == "DELIVERED" && uri != null) {
                    // Marks the provider row's delivery status as complete.
                    context.contentResolver.update(uri, ContentValues().apply { put("status", 0) }, null, null)
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation is not swallowed by the generic catch below.
                throw cancelled
            } catch (_: Exception) {
                // Status updates are best effort; errors are ignored.
            } finally {
                pending.finish()
            }
        }
    }
}
