/*
 * Records an incoming MMS notification as an encrypted pending transaction, updates its carrier
 * conversation and asks the platform to download the message. capture parses the push bytes,
 * writes a PENDING_DOWNLOAD row keyed by a content fingerprint, and calls download only when the
 * radio reports no roaming. download takes a compare-and-set lease on the row's state and attempt,
 * schedules a 35-minute timeout, then hands the platform a content URI that carries the id and
 * attempt. finish enqueues the completion work, and the result broadcast is sent to
 * PlatformMmsDownloadResult. The database row, with its state string and attempt counter, is
 * shared by all steps.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.ConversationEntity
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MmsTransactionEntity
import com.renvotro.midnightmessenger.notifications.SmsNotifications
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtMost

object PlatformMmsReceiver {
    /**
     * download rejects any transaction whose direction differs from this marker.
     */
    const val DIRECTION = "PLATFORM_INCOMING"

    /**
     * The attempt goes in the query so each retry gets its own URI, for example id X and attempt 2
     * gives .../receive/X?attempt=2.
     */
    fun uri(context: Context, id: String, attempt: Int): Uri =
        Uri.parse("content://${context.packageName}.mms-receive/receive/$id?attempt=$attempt")

    /**
     * Returns the id only for this package's authority with exactly the segments "receive" and the
     * id; the attempt query is ignored, and anything else yields null.
     */
    fun id(context: Context, uri: Uri?): String? {
        if (uri == null || uri.authority != "${context.packageName}.mms-receive") return null
        val parts = uri.pathSegments
        val id = parts.getOrNull(1)
        return id?.takeIf {
            parts.size == 2 && parts[0] == "receive" && runCatching {
                // UUID.toString is lowercase, so uppercase or otherwise non-canonical forms fail
                // this round trip; input that fromString cannot parse also counts as false.
                java.util.UUID.fromString(it).toString() == it
            }.getOrDefault(false)
        }
    }

    suspend fun capture(context: Context, intent: Intent) {
        check(AndroidSmsRole.isHeld(context))
        // This sits outside the try, so a missing extra throws before there is any array to wipe.
        val notification = requireNotNull(intent.getByteArrayExtra("data"))
        try {
            val now = System.currentTimeMillis()
            val parsed = IncomingMmsCodec.notice(notification, now / 1000)
            // The platform subscription extra wins, then the "subscription" extra; a negative
            // value, including the invalid id, becomes null.
            val subscription = intent.getIntExtra(
                SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                intent.getIntExtra("subscription", SubscriptionManager.INVALID_SUBSCRIPTION_ID),
            ).takeIf { it >= 0 }
            val plan = AndroidSmsPlanning.prepare(context, "MMS", subscription)
            // A name-based UUID of the push bytes plus the subscription id text gives the same id
            // when the same push is redelivered on the same subscription, and the check below then
            // drops it. The concatenated copy is zeroed after hashing.
            val fingerprint = (
                notification + plan.subscriptionId.toString().toByteArray(Charsets.UTF_8)
                ).let { input -> try { UUID.nameUUIDFromBytes(input).toString() } finally { input.fill(0) } }
            val dao = EncryptedInboxDatabase.get(context).inboxDao()
            if (dao.mmsTransaction(fingerprint) != null) return
            val carrierThread = Telephony.Threads.getOrCreateThreadId(context, parsed.sender)
            val cipher = AndroidInboxCipher()
            val conversationId = "carrier:$carrierThread"
            // New rows start at attempt 0. download later decrypts subjectEncrypted as the
            // location URL.
            val transaction = MmsTransactionEntity(
                fingerprint,
                conversationId,
                DIRECTION,
                cipher.encrypt(parsed.sender),
                cipher.encrypt(parsed.location),
                null,
                null,
                plan.subscriptionId,
                "PENDING_DOWNLOAD",
                0,
                // Expiry is capped at seven days after arrival.
                parsed.expiry.coerceAtMost(now / 1000 + 604_800L) * 1000,
                now,
                null,
                null,
            )
            // A -1 insert result stops here, so the conversation's unread count is not raised for
            // a row that was not stored.
            if (dao.insertIncomingMms(transaction) == -1L) return
            // Name, address, draft and archived flag come from any existing row; only the preview
            // and time are replaced, and unread goes up by one.
            val existingConversation = dao.conversationById(conversationId)
            val displayName = existingConversation?.displayNameEncrypted ?: cipher.encrypt(parsed.sender)
            val address = existingConversation?.addressEncrypted ?: cipher.encrypt(parsed.sender)
            val preview = cipher.encrypt("Picture message waiting to download")
            val draft = existingConversation?.draftEncrypted
            val unread = (existingConversation?.unreadCount ?: 0) + 1
            val archived = existingConversation?.archived ?: false
            dao.mergeImportedConversations(
                listOf(
                    ConversationEntity(
                        conversationId,
                        "CARRIER_MMS",
                        displayName,
                        address,
                        preview,
                        draft,
                        now,
                        unread,
                        1,
                        archived,
                        carrierThread,
                    ),
                ),
            )
            // Notification errors are ignored so they cannot block the download.
            runCatching { SmsNotifications.post(context, carrierThread) }
            val radio = context.getSystemService(TelephonyManager::class.java)
                ?.createForSubscriptionId(plan.subscriptionId)
            // A missing telephony service or roaming leaves the row PENDING_DOWNLOAD for a later
            // download call.
            if (radio?.isNetworkRoaming == false) download(context, fingerprint)
        } finally {
            notification.fill(0)
        }
    }

    suspend fun download(context: Context, id: String) {
        check(AndroidSmsRole.isHeld(context))
        val dao = EncryptedInboxDatabase.get(context).inboxDao()
        val transaction = requireNotNull(dao.mmsTransaction(id))
        require(transaction.direction == DIRECTION)
        // Recovery path: the state and attempt act as a compare-and-set, and only the caller that
        // updates one row queues finish.
        if (MmsRecoveryPolicy.canSave(transaction.state, transaction.stagedPayloadId)) {
            val advanced = dao.advanceIncomingMms(
                id,
                transaction.state,
                "DOWNLOADED",
                transaction.stagedPayloadId,
                transaction.attempt,
            )
            if (advanced == 1) {
                this.finish(context, id, transaction.attempt, true, saveAgain = true)
            }
            return
        }
        require(MmsRecoveryPolicy.canDownload(transaction.state, transaction.nextAttemptAtMillis, System.currentTimeMillis()))
        val now = System.currentTimeMillis()
        require(now < (transaction.nextAttemptAtMillis ?: 0L))
        val plan = AndroidSmsPlanning.prepare(context, "MMS", transaction.subscriptionId)
        check(plan.subscriptionId == transaction.subscriptionId)
        // The lease also compares state and attempt, so a concurrent caller that already advanced
        // the row gets 0 and stops.
        val leased = dao.beginIncomingMms(id, transaction.state, transaction.attempt)
        if (leased != 1) return
        val attempt = transaction.attempt + 1
        // Any payload staged by an earlier attempt is deleted and its errors are ignored.
        transaction.stagedPayloadId?.let { runCatching { EncryptedMmsStagingStore(context).delete(it) } }
        try {
            // Blocking on the result means the timeout work exists before the platform request is
            // sent.
            val timeout = WorkManager.getInstance(context).enqueueUniqueWork(
                "mms-timeout-$id-$attempt",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<MmsReceiveCompletion>()
                    .setInitialDelay(35, TimeUnit.MINUTES)
                    .setInputData(workDataOf("id" to id, "attempt" to attempt, "succeeded" to false, "timeout" to true))
                    .build(),
            )
            timeout.result.get()
            // Intent equality includes the data URI, so each id and attempt gets its own
            // PendingIntent even with request code 0.
            val resultIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, PlatformMmsDownloadResult::class.java).setData(uri(context, id, attempt)),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            MmsTransportHealth.record(context, MmsTransportEvent.DOWNLOAD_REQUESTED)
            val manager = AndroidSmsPlanning.manager(context, plan.subscriptionId)
            val cipher = AndroidInboxCipher()
            manager.downloadMultimediaMessage(
                context,
                cipher.decrypt(requireNotNull(transaction.subjectEncrypted)),
                uri(context, id, attempt),
                null,
                resultIntent,
            )
        } catch (_: Exception) {
            // Any failure after the lease marks this attempt DOWNLOAD_FAILED, but only if the row
            // is still DOWNLOADING.
            dao.advanceIncomingMms(id, "DOWNLOADING", "DOWNLOAD_FAILED", null, attempt)
        }
    }

    /**
     * The work name ends with id and attempt, so with KEEP a second finish for the same attempt is
     * dropped; saveAgain uses APPEND_OR_REPLACE instead. The failure text passes through
     * MmsReceiveResult.bounded.
     */
    fun finish(
        context: Context,
        id: String,
        attempt: Int,
        succeeded: Boolean,
        saveAgain: Boolean = false,
        failure: String? = null,
    ) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "mms-receive-$id-$attempt",
            if (saveAgain) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<MmsReceiveCompletion>()
                .setInputData(
                    workDataOf(
                        "id" to id,
                        "attempt" to attempt,
                        "succeeded" to succeeded,
                        "failure" to MmsReceiveResult.bounded(failure),
                    ),
                )
                .build(),
        )
    }
}
