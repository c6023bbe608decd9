/*
 * Imports one page of a device SMS/MMS thread into the encrypted inbox database. loadPage turns a
 * "carrier:<thread>" conversation id into a thread id, then queries SMS rows and MMS rows
 * separately with the same cursor and expiry window. CarrierHistoryPaging.select merges the two
 * lists into one page. Each chosen row becomes a MessageEntity with sender and body encrypted; MMS
 * rows first get their parts and sender from readContent. Read permission is checked before the
 * reads and again before mergeCarrierHistoryPage writes, and all failures except cancellation come
 * back as a failed Result.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MessageEntity
import java.util.concurrent.CancellationException
import kotlin.ranges.LongRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object CarrierMessageHistory {

    /**
     * Returns the number of rows merged and the cursor for the next older page; a conversation id
     * without the "carrier:" prefix yields an empty successful page with no database access.
     */
    suspend fun loadPage(
        context: Context,
        conversationId: String,
        before: SmsHistoryCursor? = null,
        expiryRange: LongRange? = null,
    ): Result<SmsHistoryPage> = withContext(Dispatchers.IO) {
        try {
            if (!conversationId.startsWith("carrier:")) {
                return@withContext Result.success(SmsHistoryPage(0, null))
            }
            // Ids like "carrier:abc" or "carrier:0" throw here and below, and the exception is
            // returned as Result.failure by the catch at the end.
            val threadId = requireNotNull(
                conversationId.removePrefix("carrier:")
                    .toLongOrNull()
            )
            require(threadId > 0L)
            check(canReadCarrierMessages(context))
            val sms = readSms(context, threadId, before, expiryRange)
            val mms = readMms(context, threadId, before, expiryRange)
            // Each reader can return up to MAX_PAGE_ROWS + 1 rows; select decides which of them
            // form this page and what cursor follows.
            val selection = CarrierHistoryPaging.select(sms, mms)
            val cipher = AndroidInboxCipher()
            val smsEntities = mutableListOf<MessageEntity>()
            val mmsEntities = mutableListOf<MessageEntity>()
            for ((cursor, header) in selection.rows) {
                currentCoroutineContext().ensureActive()
                if (cursor.transport == HistoryTransport.SMS) {
                    // readSms already dropped rows whose state is null, so this lookup is expected
                    // to succeed for every SMS row.
                    val state = requireNotNull(SmsHistoryPolicy.state(header.box, header.status))
                    smsEntities += MessageEntity(
                        id = "carrier-sms:${cursor.providerId}",
                        conversationId = conversationId,
                        senderEncrypted = cipher.encrypt(header.address),
                        bodyEncrypted = cipher.encrypt(header.body),
                        sentAtMillis = cursor.date,
                        direction = if (state.outgoing) "OUTGOING" else "INCOMING",
                        deliveryState = state.delivery,
                        carrierMessageId = cursor.providerId,
                    )
                } else {
                    val content = readContent(context, cursor.providerId, header)
                    mmsEntities += MessageEntity(
                        id = "carrier-mms:${cursor.providerId}",
                        conversationId = conversationId,
                        senderEncrypted = cipher.encrypt(content.sender),
                        bodyEncrypted = cipher.encrypt(MmsHistoryContentCodec.encode(content)),
                        sentAtMillis = cursor.date,
                        direction = if (header.box == Telephony.Mms.MESSAGE_BOX_INBOX) {
                            "INCOMING"
                        } else {
                            "OUTGOING"
                        },
                        deliveryState = when (header.box) {
                            Telephony.Mms.MESSAGE_BOX_INBOX -> "RECEIVED"
                            Telephony.Mms.MESSAGE_BOX_SENT -> "SENT"
                            Telephony.Mms.MESSAGE_BOX_FAILED -> "FAILED"
                            else -> "MMS_PENDING"
                        },
                        carrierMessageId = cursor.providerId,
                    )
                }
            }
            currentCoroutineContext().ensureActive()
            // Permission is checked again after the slow reads so nothing is written if access was
            // revoked meanwhile.
            check(canReadCarrierMessages(context))
            EncryptedInboxDatabase.get(context).inboxDao().mergeCarrierHistoryPage(
                conversationId,
                smsEntities,
                mmsEntities,
            )
            Result.success(SmsHistoryPage(selection.rows.size, selection.next))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    private const val MAX_PAGE_ROWS = 100

    /**
     * Holds provider fields for both transports: SMS rows fill address, body and status, while MMS
     * rows fill subject and charset and leave the rest at their defaults. toString hides message
     * content if a header is logged.
     */
    private data class Header(
        val address: String = "",
        val body: String = "",
        val box: Int,
        val status: Int = -1,
        val subject: String = "",
        val subjectCharset: Int = 0,
    ) { override fun toString() = "CarrierHeader(redacted)" }

    private suspend fun readSms(
        context: Context,
        threadId: Long,
        before: SmsHistoryCursor?,
        expiryRange: LongRange?,
    ): List<Pair<SmsHistoryCursor, Header>> {
        val query = MessageExpiryQuery.restrict(
            SmsHistoryPaging.query(threadId, before),
            expiryRange,
            false,
        )
        val cursor = requireNotNull(
            context.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.STATUS),
                query.selection,
                query.arguments,
                query.order,
            )
        )
        return cursor.use {
            buildList {
                // The check runs before each add, so up to 101 rows are kept. Skipped rows are not
                // counted, so more rows may be scanned.
                while (size <= MAX_PAGE_ROWS && it.moveToNext()) {
                    currentCoroutineContext().ensureActive()
                    // Column indexes follow the projection order: 0 id, 1 address, 2 body, 3 date,
                    // 4 type, 5 status.
                    val box = it.getInt(4)
                    // A null status is stored as -1, the same value Header uses by default.
                    val status = if (!it.isNull(5)) it.getInt(5) else -1
                    // Rows whose type and status have no history state are skipped here rather
                    // than failing the page later.
                    if (SmsHistoryPolicy.state(box, status) == null) continue
                    add(SmsHistoryCursor(it.getLong(3), it.getLong(0)) to Header(
                        address = it.getString(1).orEmpty(),
                        body = it.getString(2).orEmpty(),
                        box = box,
                        status = status,
                    ))
                }
            }
        }
    }

    private suspend fun readMms(
        context: Context,
        threadId: Long,
        before: SmsHistoryCursor?,
        expiryRange: LongRange?,
    ): List<Pair<SmsHistoryCursor, Header>> {
        val query = MessageExpiryQuery.restrict(
            CarrierHistoryPaging.mmsQuery(threadId, before),
            expiryRange,
            true,
        )
        val cursor = requireNotNull(
            context.contentResolver.query(
                Telephony.Mms.CONTENT_URI,
                arrayOf(Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.SUBJECT, Telephony.Mms.SUBJECT_CHARSET),
                query.selection, query.arguments, query.order,
            )
        )
        return cursor.use {
            buildList {
                while (size <= MAX_PAGE_ROWS && it.moveToNext()) {
                    currentCoroutineContext().ensureActive()
                    // mmsMillis converts the provider's MMS date so MMS and SMS cursors share one
                    // time scale for ordering.
                    add(SmsHistoryCursor(
                        CarrierHistoryPaging.mmsMillis(it.getLong(1)),
                        it.getLong(0),
                        HistoryTransport.MMS,
                    ) to Header(
                        box = it.getInt(2),
                        subject = it.getString(3).orEmpty().take(4096),
                        subjectCharset = it.getInt(4),
                    ))
                }
            }
        }
    }

    /**
     * Collects an MMS message's plain text, at most 16 media part descriptors and the inbox
     * sender, with a truncated flag set whenever some content is dropped.
     */
    private suspend fun readContent(
        context: Context,
        messageId: Long,
        header: Header,
    ): MmsHistoryContent {
        val resolver = context.contentResolver
        val text = StringBuilder()
        val media = mutableListOf<MmsHistoryPart>()
        var truncated = header.subject.length > 512
        // Parts are read in seq order with _id as tie-breaker, so text pieces are joined in the
        // message's own order.
        val parts = requireNotNull(
            resolver.query(
                Uri.parse("content://mms/$messageId/part"),
                arrayOf("_id", "mid", "ct", "text", "chset", "name", "fn"),
                null, null, "seq ASC, _id ASC",
            )
        )
        parts.use {
            var count = 0
            while (it.moveToNext()) {
                currentCoroutineContext().ensureActive()
                // At most 32 parts are examined; reaching a 33rd part marks the message truncated
                // and stops the scan.
                if (count++ == 32) {
                    truncated = true
                    break
                }
                // A part belonging to another message fails the whole page instead of being shown
                // under this one.
                check(it.getLong(1) == messageId)
                val id = it.getLong(0)
                require(id > 0L)
                val contentType = MmsMediaPolicy.normalizedMime(it.getString(2).orEmpty())
                // SMIL layout parts carry no user content and are skipped, though they still count
                // toward the 32-part limit.
                if (contentType == "application/smil") continue
                if (contentType == "text/plain") {
                    val value = if (!it.isNull(3)) {
                        it.getString(3).orEmpty()
                    } else {
                        // An unreadable text part is skipped and the message is marked truncated.
                        try {
                            val raw = requireNotNull(resolver.openInputStream(Uri.parse("content://mms/part/$id")))
                            val bytes = raw.use {
                                // The stream is read with a 64000-byte bound, and the decoded
                                // buffer is zeroed once converted.
                                MmsMediaPolicy.readBounded(it, 64000)
                            }
                            // Column 4 is "chset", the part's charset id, mapped by MmsMediaPolicy
                            // to a decoder.
                            try { String(bytes, MmsMediaPolicy.charset(it.getInt(4))) }
                            finally { bytes.fill(0) }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            truncated = true
                            ""
                        }
                    }
                    if (value.isNotEmpty()) {
                        // Text pieces are joined by newlines, but no separator is added once 16000
                        // characters are reached. Example: at length 15990 a 20-character piece
                        // adds a newline (15991), then 9 characters, and sets truncated.
                        if (text.isNotEmpty() && text.length < 16000) {
                            text.append('\n')
                        }
                        val available = 16000 - text.length
                        if (value.length > available) truncated = true
                        text.append(value.take(available))
                    }
                } else if (media.size < 16) {
                    media += MmsHistoryPart(
                        id,
                        contentType,
                        (it.getString(6) ?: it.getString(5)).orEmpty()
                            .filter { ch -> !ch.isISOControl() }
                            .take(128),
                    )
                } else {
                    truncated = true
                }
            }
        }
        // Only received messages get a sender; for sent or pending messages the sender is empty.
        val sender = if (header.box == Telephony.Mms.MESSAGE_BOX_INBOX) {
            // Address type 137 is the PDU "from" field.
            val addresses = requireNotNull(
                resolver.query(
                    Uri.parse("content://mms/$messageId/addr"),
                    arrayOf("address"), "type = ?", arrayOf("137"), null,
                )
            )
            addresses.use {
                if (it.moveToFirst()) {
                    // Only the first matching address is used, capped at 320 characters, and the
                    // provider placeholder "insert-address-token" becomes empty.
                    it.getString(0).orEmpty().take(320)
                        .takeUnless { value -> value == "insert-address-token" }
                        .orEmpty()
                } else {
                    ""
                }
            }
        } else {
            ""
        }
        // The subject is decoded from the stored string and its charset id by
        // MmsMediaPolicy.subject before it is stored with the text and media.
        return MmsHistoryContent(
            text.toString(),
            MmsMediaPolicy.subject(header.subject, header.subjectCharset),
            sender,
            media,
            truncated,
        )
    }
}
