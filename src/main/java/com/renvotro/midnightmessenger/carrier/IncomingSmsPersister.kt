/*
 * Writes a received SMS broadcast into the system SMS inbox. persist checks
 * canReadCarrierMessages, decodes the intent into parts that IncomingSmsPayloadFactory joins,
 * resolves a conversation thread for the sender, and builds provider columns with providerValues.
 * Any exception thrown along the way is captured in the returned Result rather than propagated,
 * including the authorization check, decoding errors and a null insert result.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony.Sms
import android.provider.Telephony.Threads

object IncomingSmsPersister {
    fun persist(context: Context, intent: Intent): Result<IncomingSmsPayload> = runCatching {
        check(canReadCarrierMessages(context)) {
            "Only the authorized default SMS app may persist incoming SMS"
        }
        // The local clock supplies the DATE column, while the sender's own timestamp goes into
        // DATE_SENT.
        val receivedAt = System.currentTimeMillis()
        val payload = decode(intent)
        val threadId = Threads.getOrCreateThreadId(context, payload.address)
        // Prefers the platform subscription extra and falls back to the "subscription" key; -1
        // means neither was present, and it is dropped before storage.
        val subscriptionId = intent.getIntExtra(
            "android.telephony.extra.SUBSCRIPTION_INDEX",
            intent.getIntExtra("subscription", -1),
        )
        val values = providerValues(
            payload = payload,
            threadId = threadId,
            receivedAtMillis = receivedAt,
            subscriptionId = subscriptionId.takeIf { it >= 0 },
        )
        checkNotNull(context.contentResolver.insert(Sms.Inbox.CONTENT_URI, values)) {
            "Android SMS provider rejected the incoming message"
        }
        payload
    }

    fun providerValues(
        payload: IncomingSmsPayload,
        threadId: Long,
        receivedAtMillis: Long,
        subscriptionId: Int?,
    ): ContentValues {
        // Negative thread ids or receive times throw IllegalArgumentException.
        require(threadId >= 0 && receivedAtMillis >= 0)
        return ContentValues().apply {
            put(Sms.ADDRESS, payload.address)
            put(Sms.BODY, payload.body)
            put(Sms.Inbox.DATE, receivedAtMillis)
            put(Sms.Inbox.DATE_SENT, payload.timestampMillis)
            // New inbox rows start unread and unseen.
            put(Sms.Inbox.READ, 0)
            put(Sms.Inbox.SEEN, 0)
            put(Sms.THREAD_ID, threadId)
            put(Sms.Inbox.TYPE, Sms.MESSAGE_TYPE_INBOX)
            // For a null or negative id the SUBSCRIPTION_ID column is left unset.
            subscriptionId?.takeIf { it >= 0 }?.let { put(Sms.SUBSCRIPTION_ID, it) }
        }
    }

    /**
     * Display address and body are preferred, falling back to the raw fields and then to empty
     * strings; an empty address later fails the blank check in combine.
     */
    fun decode(intent: Intent): IncomingSmsPayload = IncomingSmsPayloadFactory.combine(
        Sms.Intents.getMessagesFromIntent(intent).map { message ->
            IncomingSmsPart(
                address = message.displayOriginatingAddress
                    ?: message.originatingAddress.orEmpty(),
                body = message.displayMessageBody
                    ?: message.messageBody.orEmpty(),
                timestampMillis = message.timestampMillis,
            )
        },
    )
}
