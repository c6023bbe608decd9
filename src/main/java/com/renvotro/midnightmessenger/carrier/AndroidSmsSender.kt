/*
 * Sends one outgoing SMS through the platform SmsManager and keeps a local repository record and a
 * system SMS provider outbox row in step. The flow is: normalize the recipient, plan the
 * subscription and the part split, validate the plan, save the local message, insert the provider
 * copy and link the two ids, then hand off to the manager. Each part gets a sent and a delivered
 * broadcast that carries the local id, part index, part count and provider URI. Any failure after
 * the local save marks both records as failed and rethrows.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.provider.Telephony.Sms
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import java.util.concurrent.CancellationException

class AndroidSmsSender(
    private val context: Context,
    private val repository: UnifiedConversationRepository,
) {
    /**
     * On success the Result holds the local message id, and thrown errors become a failure.
     */
    suspend fun send(request: OutgoingSmsRequest): Result<String> = runCatching {
        val recipient = SmsRecipient.normalize(request.recipient)
            ?: throw SmsPreflightException(SmsSendProblem.INVALID_RECIPIENT)

        val plan = AndroidSmsPlanning.prepare(
            context = context,
            text = request.body,
            requested = request.subscriptionId?.takeUnless { request.usesPhoneDefault },
        )
        val manager = AndroidSmsPlanning.manager(context, plan.subscriptionId)
        val parts = manager.divideMessage(request.body)
        // The part count comes from the planned subscription's own split, and that count replaces
        // the plan's estimate before it is checked against expectedParts.
        SmsSendPlanPolicy.validateHandoff(
            plan.copy(partCount = parts.size),
            request.subscriptionId,
            request.expectedParts,
        )
        // Dispatch uses the normalized recipient and the planned subscription instead of the raw
        // request values.
        val dispatchRequest = request.copy(
            recipient = recipient,
            subscriptionId = plan.subscriptionId,
        )

        // The message is saved before the try block, so the failure handler always has a localId
        // to mark FAILED.
        val localId = repository.saveOutgoing(request.conversationId, recipient, dispatchRequest.body)
        // This stays null if the insert fails, so the catch block updates the provider row only
        // when one exists.
        var providerUri: Uri? = null
        try {
            val outboxUri = requireNotNull(persistOutboxProviderCopy(dispatchRequest)) { "SMS outbox is unavailable" }
            providerUri = outboxUri
            // A non-numeric last path segment throws here and sends control to the failure path.
            val providerId = requireNotNull(outboxUri.lastPathSegment?.toLongOrNull())
            repository.linkSmsProviderId(localId, providerId)

            val sentIntents = parts.indices.map { index ->
                statusIntent(ACTION_SMS_SENT, localId, index, parts.size, providerUri)
            }
            val deliveredIntents = parts.indices.map { index ->
                statusIntent(ACTION_SMS_DELIVERED, localId, index, parts.size, providerUri)
            }
            repository.updateDeliveryState(localId, "SENDING")

            // With one part, both intent lists hold exactly one element, so first() is always
            // present.
            if (parts.size == 1) {
                manager.sendTextMessage(
                    recipient,
                    null,
                    request.body,
                    sentIntents.first(),
                    deliveredIntents.first(),
                )
            } else {
                manager.sendMultipartTextMessage(
                    recipient,
                    null,
                    parts,
                    ArrayList(sentIntents),
                    ArrayList(deliveredIntents),
                )
            }
            AndroidSmsReliability.record(context, SmsReliabilityEvent.SEND_HANDOFF)
            localId
        } catch (e: CancellationException) {
            // Cancellation is rethrown without marking either record as failed.
            throw e
        } catch (e: Exception) {
            AndroidSmsReliability.record(context, SmsReliabilityEvent.SEND_REJECTED)
            runCatching { repository.updateDeliveryState(localId, "FAILED") }
            // Mark the provider copy as failed so it does not linger in the outbox.
            runCatching {
                providerUri?.let {
                    context.contentResolver.update(it, ContentValues().apply { put(Sms.TYPE, Sms.MESSAGE_TYPE_FAILED) }, null, null)
                }
            }
            throw e
        }
    }

    private fun statusIntent(
        action: String,
        localId: String,
        part: Int,
        partCount: Int,
        providerUri: Uri?,
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        localId.hashCode() * 31 + part + action.hashCode(),
        Intent(context, SmsStatusReceiver::class.java)
            .setAction(action)
            .setData(
                Uri.Builder()
                    .scheme("midnight-sms-status")
                    .authority("callback")
                    .appendPath(action)
                    .appendPath(localId)
                    .appendPath(part.toString())
                    .build()
            )
            .putExtra("local_message_id", localId)
            .putExtra("part", part)
            .putExtra("part_count", partCount)
            .putExtra("provider_uri", providerUri?.toString()),
        PendingIntent.FLAG_UPDATE_CURRENT or
            if (action == ACTION_SMS_DELIVERED) {
                // Delivery intents are mutable on API 31 and above, so the platform can add its
                // report extras. Sent intents stay immutable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            } else {
                PendingIntent.FLAG_IMMUTABLE
            },
    )

    private fun persistOutboxProviderCopy(request: OutgoingSmsRequest): Uri? {
        // The thread id is resolved from the normalized recipient, so the provider row joins that
        // address's conversation.
        val threadId = Telephony.Threads.getOrCreateThreadId(context, request.recipient)
        val values = ContentValues().apply {
            put(Sms.ADDRESS, request.recipient)
            put(Sms.BODY, request.body)
            put(Sms.DATE, System.currentTimeMillis())
            // The row is marked read and seen because the user wrote it.
            put(Sms.READ, 1)
            put(Sms.SEEN, 1)
            put("thread_id", threadId)
            put(Sms.TYPE, Sms.MESSAGE_TYPE_OUTBOX)
            request.subscriptionId?.let { put(Sms.SUBSCRIPTION_ID, it) }
        }
        // The insert can return null, and the caller treats null as an unavailable outbox.
        return context.contentResolver.insert(Sms.Outbox.CONTENT_URI, values)
    }

}
