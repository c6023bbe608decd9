/*
 * Reads and writes the encrypted inbox: conversations, messages, SMS part results, MMS
 * transactions and attachments. The abstract members are single statements run by InboxDao_Impl,
 * and the bodies written here combine them, mostly under @Transaction, so their reads and writes
 * see one state. Message ids carry their source as a prefix (local-sms:, carrier-sms:,
 * carrier-mms:, received-mms:), and the merge and removal steps pick rows by it. A removed message
 * becomes DELETING through beginMessageRemoval, is paged by pendingMessageRemovals and
 * pendingMessageRemovalPage, and ends DELETED in finishMessageRemoval; the observe queries hide
 * both states. Many MMS updates match an expected state and attempt and return a row count, so a
 * stale caller changes nothing and sees 0.
 */
package com.renvotro.midnightmessenger.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * The encrypted inbox's queries. InboxDao_Impl runs each @Query and @Insert; the bodies written
 * here run inside one transaction there, except messageRemovalAliases.
 */
@Dao
interface InboxDao {
    /**
     * REPLACE swaps the whole row on an existing id, draft and archived flag included;
     * mergeImportedConversations keeps those by copying them into the item first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversations(items: List<ConversationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(items: List<MessageEntity>)

    /**
     * The key is messageId, partIndex and phase, so a repeated report for the same part and phase
     * replaces the earlier one instead of being counted twice.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPartStatus(status: SmsPartStatusEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMmsTransaction(transaction: MmsTransactionEntity)

    /**
     * IGNORE leaves an existing transaction untouched, and Room then returns -1 instead of a row
     * id, so -1 marks an MMS already stored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIncomingMms(transaction: MmsTransactionEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMmsAttachment(attachment: MmsAttachmentEntity)

    /**
     * DISTINCT gives each conversation once, however many staged attachments it holds.
     */
    @Query("SELECT DISTINCT conversationId FROM mms_attachments WHERE state = 'STAGED'")
    fun observeAttachmentDraftIds(): Flow<List<String>>

    /**
     * Rows in DELETING or DELETED are left out, so a saved message being removed drops out of the
     * result.
     */
    @Query("SELECT * FROM messages WHERE id IN (:ids) AND deliveryState NOT IN ('DELETING','DELETED')")
    fun observeSavedMessageRows(ids: List<String>): Flow<List<MessageEntity>>

    @Query("SELECT * FROM conversations WHERE id IN (:ids)")
    fun observeSavedConversations(ids: List<String>): Flow<List<ConversationEntity>>

    /** Imported rows replace the carrier's fields; the draft and the archive choice stay local. */
    @Transaction
    suspend fun mergeImportedConversations(items: List<ConversationEntity>) {
        // The lookups run in the same transaction as the write; an id not stored yet keeps the
        // item as given. Example: stored draft D and archived true, imported draft null and
        // archived false, gives a row with D and true; an imported draft that is not null wins.
        upsertConversations(items.map { item ->
            val existing = conversationById(item.id) ?: return@map item
            item.copy(draftEncrypted = item.draftEncrypted ?: existing.draftEncrypted, archived = existing.archived)
        })
    }

    /** The stored conversation for the candidate's id or carrier thread, else the candidate, stored. */
    @Transaction
    suspend fun ensureCarrierConversation(candidate: ConversationEntity): ConversationEntity =
        conversationById(candidate.id)
            ?: candidate.carrierThreadId?.let { conversationForCarrierThread(it) }
            ?: candidate.also { upsertConversations(listOf(it)) }

    @Transaction
    suspend fun mergeCarrierSmsMessages(conversationId: String, incoming: List<MessageEntity>) {
        // Every SMS row of the conversation that already has a provider id is a candidate to match
        // against.
        mergeProviderRows(carrierMessages(conversationId), incoming)
    }

    @Transaction
    suspend fun mergeCarrierHistoryPage(conversationId: String, sms: List<MessageEntity>, mms: List<MessageEntity>) {
        // Each list is matched only against rows of its own kind, chosen by id prefix, so an SMS
        // and an MMS with the same provider number never merge; rows with no provider id stay out
        // of the lookup and are inserted as new.
        mergeProviderRows(carrierMessagesForPage(conversationId, sms.mapNotNull { it.carrierMessageId }), sms)
        mergeProviderRows(carrierMmsMessagesForPage(conversationId, mms.mapNotNull { it.carrierMessageId }), mms)
    }

    /**
     * A provider row already held under its provider id (a local send or an earlier import) only
     * takes the provider's delivery state, and only on an imported row; the rest are inserted.
     */
    private suspend fun mergeProviderRows(existing: List<MessageEntity>, incoming: List<MessageEntity>) {
        // groupBy because one provider id may be held twice, as a local send and as its import.
        val held = existing.groupBy { it.carrierMessageId }
        val fresh = ArrayList<MessageEntity>(incoming.size)
        for (row in incoming) {
            val copies = held[row.carrierMessageId]
            if (copies == null) {
                fresh += row
                continue
            }
            // Only a held copy with the incoming row's own id takes the state; an incoming
            // carrier-sms row whose provider id is held by a local-sms row changes nothing and is
            // not inserted, so the send is not shown twice. updateDeliveryState also skips rows in
            // DELETING or DELETED.
            copies.filter { it.id == row.id && it.deliveryState != row.deliveryState }
                .forEach { updateDeliveryState(it.id, row.deliveryState) }
        }
        // Skips the insert call when every row was already held.
        if (fresh.isNotEmpty()) upsertMessages(fresh)
    }

    /** Links a local send to its provider row and drops the copy an import made of that row. */
    @Transaction
    suspend fun linkSmsProviderId(messageId: String, providerId: Long) {
        // Example: providerId 42 sets carrierMessageId 42 on the local row, then deletes
        // "carrier-sms:42" if it carries 42, leaving the local row as the one copy.
        updateSmsProviderId(messageId, providerId)
        deleteDuplicateImportedSms("carrier-sms:$providerId", providerId)
    }

    @Transaction
    suspend fun recordPartStatus(
        messageId: String,
        partIndex: Int,
        partCount: Int,
        phase: String,
        succeeded: Boolean,
    ): SmsPartStatusUpdate {
        // Read before the part is stored, so the result reports the state from before this report;
        // null when the message id is unknown.
        val previous = deliveryState(messageId)
        upsertPartStatus(SmsPartStatusEntity(messageId, partIndex, phase, succeeded))
        // The count is taken after the upsert, so it includes this part when it succeeded.
        val next = SmsAggregateStatePolicy.next(previous, phase, succeeded, successfulPartCount(messageId, phase), partCount)
        // Written only on a real change; updateDeliveryState still leaves rows being removed as
        // they are.
        if (next != null && next != previous) updateDeliveryState(messageId, next)
        return SmsPartStatusUpdate(previous, next)
    }

    /**
     * Stores a downloaded MMS only while its transaction is still this attempt's RECEIVED row with
     * no attachments bound; false leaves everything as it was.
     */
    @Transaction
    suspend fun persistReceivedMms(
        id: String,
        attempt: Int,
        conversation: ConversationEntity,
        message: MessageEntity,
        attachments: List<MmsAttachmentEntity>,
        attachmentIdsEncrypted: ByteArray,
    ): Boolean {
        // The bind matches only while id, attempt, conversation, PLATFORM_INCOMING, RECEIVED and a
        // null attachment list all hold, and it fills that list; a second call for the same
        // download, or a stale attempt, finds 0 rows and returns before anything is written.
        if (bindReceivedMmsAttachments(id, attempt, conversation.id, attachmentIdsEncrypted) != 1) return false
        persistDecodedMms(conversation, message, attachments)
        return true
    }

    @Transaction
    suspend fun persistDecodedMms(conversation: ConversationEntity, message: MessageEntity, attachments: List<MmsAttachmentEntity>) {
        // Conversation first, then message, then attachments, each by REPLACE inside one
        // transaction.
        upsertConversations(listOf(conversation))
        upsertMessages(listOf(message))
        attachments.forEach { upsertMmsAttachment(it) }
    }

    /** Rows already in the target state, or missing, are skipped and not stamped for undo. */
    @Transaction
    suspend fun archiveBatch(ids: Set<String>, archived: Boolean): ArchiveBatchResult {
        ArchiveBatchPolicy.validate(ids)
        // Each stamp keeps updatedAtMillis from before setArchived, which does not change that
        // column, so undo can compare it with the row's later value.
        val changed = ArrayList<ArchiveStamp>(ids.size)
        for (id in ids) {
            val row = conversationById(id)
            if (row == null || row.archived == archived) continue
            setArchived(id, archived)
            changed += ArchiveStamp(id, row.updatedAtMillis)
        }
        // Example: five ids, one missing and one already in the target state, give three stamps
        // and a skipped count of 2.
        return ArchiveBatchResult(changed, ids.size - changed.size, archived)
    }

    /** Returns how many conversations went back; a row changed since the batch stays as it is. */
    @Transaction
    suspend fun undoArchiveBatch(result: ArchiveBatchResult): Int {
        var undone = 0
        for (stamp in result.changed) {
            // Rows the policy rejects are skipped and not counted; each accepted row gets the
            // opposite of the batch's archived value.
            if (!ArchiveBatchPolicy.mayUndo(conversationById(stamp.id), stamp, result.archived)) continue
            setArchived(stamp.id, !result.archived)
            undone += 1
        }
        return undone
    }

    /**
     * Moves the reviewed row and its aliases to DELETING while the row is still as reviewed, and
     * gives the conversation the newest visible message as its preview (empty when none is left).
     */
    @Transaction
    suspend fun beginMessageRemoval(review: MessageEntity, empty: ByteArray): Boolean {
        // The check runs before any write, so false means nothing changed.
        if (!stillReviewed(review)) return false
        markRemoving(review, empty)
        return true
    }

    @Transaction
    suspend fun beginMessageRemovalBatch(reviews: List<MessageEntity>, empty: ByteArray): Boolean {
        // All or nothing: if any reviewed row changed, none is marked; an empty list also returns
        // false.
        if (reviews.isEmpty() || !reviews.all { stillReviewed(it) }) return false
        reviews.forEach { markRemoving(it, empty) }
        return true
    }

    private suspend fun stillReviewed(review: MessageEntity): Boolean {
        // A missing row fails the check; contentEquals compares the ciphertext bytes, where == on
        // a ByteArray would compare references.
        val current = messageById(review.id) ?: return false
        return current.deliveryState !in MessageLifecyclePolicy.hiddenStates &&
            current.conversationId == review.conversationId &&
            current.carrierMessageId == review.carrierMessageId &&
            current.sentAtMillis == review.sentAtMillis &&
            current.direction == review.direction &&
            current.bodyEncrypted.contentEquals(review.bodyEncrypted)
    }

    private suspend fun markRemoving(review: MessageEntity, empty: ByteArray) {
        // Each alias is marked and loses its part results, so a local send and its import leave
        // the view together.
        messageRemovalAliases(review).forEach { row ->
            updateDeliveryState(row.id, "DELETING")
            removePartStatuses(row.id)
        }
        // Read after the marking, so the removed rows are no longer visible and cannot become the
        // preview.
        val latest = latestVisibleMessage(review.conversationId)
        when {
            // No visible message left: empty preview, dated by the newest removed message, which
            // includes the ones just marked, else by the reviewed row.
            latest == null -> updateConversationPreview(review.conversationId, empty, latestRemovedTime(review.conversationId) ?: review.sentAtMillis)
            // Only when the newest visible message is no later than the removed one, since then
            // the removed one may have been the preview. Example: removed at 1000 and newest
            // visible at 900 gives the 900 row's preview and time; newest visible at 1200 leaves
            // the conversation as it is.
            latest.sentAtMillis <= review.sentAtMillis -> updateConversationPreview(
                review.conversationId,
                // MMS rows hold encoded content, not preview text.
                if (latest.id.startsWith("carrier-mms:") || latest.id.startsWith("received-mms:")) empty else latest.bodyEncrypted,
                latest.sentAtMillis,
            )
        }
    }

    /**
     * Archived conversations are left out; newest activity first.
     */
    @Query("SELECT * FROM conversations WHERE archived = 0 ORDER BY updatedAtMillis DESC")
    fun observeInbox(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations ORDER BY updatedAtMillis DESC")
    fun observeAllConversations(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE id = :conversationId LIMIT 1")
    suspend fun conversationById(conversationId: String): ConversationEntity?

    @Query("SELECT * FROM conversations ORDER BY updatedAtMillis DESC")
    suspend fun allConversations(): List<ConversationEntity>

    /**
     * LIMIT 1 returns a single row even if several conversations hold the same thread id.
     */
    @Query("SELECT * FROM conversations WHERE carrierThreadId = :threadId LIMIT 1")
    suspend fun conversationForCarrierThread(threadId: Long): ConversationEntity?

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND carrierMessageId IS NOT NULL AND (id LIKE 'local-sms:%' OR id LIKE 'carrier-sms:%')")
    suspend fun carrierMessages(conversationId: String): List<MessageEntity>

    /**
     * The id prefixes keep MMS rows out of the SMS match.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND carrierMessageId IN (:providerIds) AND (id LIKE 'local-sms:%' OR id LIKE 'carrier-sms:%')")
    suspend fun carrierMessagesForPage(conversationId: String, providerIds: List<Long>): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND carrierMessageId IN (:providerIds) AND (id LIKE 'carrier-mms:%' OR id LIKE 'received-mms:%')")
    suspend fun carrierMmsMessagesForPage(conversationId: String, providerIds: List<Long>): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND deliveryState NOT IN ('DELETING','DELETED') ORDER BY sentAtMillis ASC")
    fun observeMessages(conversationId: String): Flow<List<MessageEntity>>

    /**
     * Newest first with id as tie break, so rows sharing a timestamp keep a fixed order within the
     * limit.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND deliveryState NOT IN ('DELETING','DELETED') ORDER BY sentAtMillis DESC, id DESC LIMIT :limit")
    fun observeMessageWindow(conversationId: String, limit: Int): Flow<List<MessageEntity>>

    /**
     * null when no message has this id.
     */
    @Query("SELECT deliveryState FROM messages WHERE id = :messageId")
    suspend fun deliveryState(messageId: String): String?

    @Query("SELECT COUNT(*) FROM sms_part_status WHERE messageId = :messageId AND phase = :phase AND succeeded = 1")
    suspend fun successfulPartCount(messageId: String, phase: String): Int

    /**
     * Oldest first, so queued transactions are taken in the order they were created.
     */
    @Query("SELECT * FROM mms_transactions WHERE state IN ('STAGED','WAITING_FOR_NETWORK','RETRY_SCHEDULED') ORDER BY createdAtMillis ASC")
    suspend fun pendingMmsTransactions(): List<MmsTransactionEntity>

    @Query("SELECT * FROM mms_transactions WHERE conversationId = :conversationId AND state != 'DELETED' ORDER BY createdAtMillis DESC")
    fun observeMmsTransactions(conversationId: String): Flow<List<MmsTransactionEntity>>

    @Query("SELECT * FROM mms_transactions WHERE id = :id")
    suspend fun mmsTransaction(id: String): MmsTransactionEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM mms_transactions WHERE conversationId = :conversationId AND direction = 'PLATFORM_OUTGOING' AND state = 'SENDING' AND createdAtMillis >= :since)")
    suspend fun hasActivePlatformMms(conversationId: String, since: Long): Boolean

    /**
     * Attachments hidden by hideReceivedAttachment are left out.
     */
    @Query("SELECT * FROM mms_attachments WHERE conversationId = :conversationId AND state != 'DELETING' ORDER BY createdAtMillis ASC")
    fun observeMmsAttachments(conversationId: String): Flow<List<MmsAttachmentEntity>>

    @Query("SELECT * FROM mms_attachments WHERE id = :id")
    suspend fun mmsAttachment(id: String): MmsAttachmentEntity?

    @Query("SELECT * FROM mms_attachments WHERE processingState IN ('QUEUED','PROCESSING')")
    suspend fun processingMmsAttachments(): List<MmsAttachmentEntity>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun messageById(id: String): MessageEntity?

    @Query("SELECT MAX(sentAtMillis) FROM messages WHERE conversationId = :id AND deliveryState IN ('DELETING','DELETED')")
    suspend fun latestRemovedTime(id: String): Long?

    @Query("SELECT * FROM messages WHERE conversationId = :id AND deliveryState NOT IN ('DELETING','DELETED') ORDER BY sentAtMillis DESC, id DESC LIMIT 1")
    suspend fun latestVisibleMessage(id: String): MessageEntity?

    /**
     * The row and every other row holding the same provider message (a local send and its import,
     * or a received MMS and its provider copy). A row with no provider id has no aliases.
     */
    suspend fun messageRemovalAliases(row: MessageEntity): List<MessageEntity> {
        // Example: a row "local-sms:a" with provider id 42 returns itself and "carrier-sms:42"
        // when both sit in its conversation.
        val providerId = row.carrierMessageId ?: return listOf(row)
        val mms = row.id.startsWith("carrier-mms:") || row.id.startsWith("received-mms:")
        val copies = if (mms) {
            carrierMmsMessagesForPage(row.conversationId, listOf(providerId))
        } else {
            carrierMessagesForPage(row.conversationId, listOf(providerId))
        }
        // The row is appended when the query missed it, for instance when its id has another
        // prefix, so the result holds the row itself in every case.
        return if (copies.any { it.id == row.id }) copies else copies + row
    }

    /**
     * First page of up to 100 removals, oldest first.
     */
    @Query("SELECT * FROM messages WHERE deliveryState = 'DELETING' ORDER BY sentAtMillis LIMIT 100")
    suspend fun pendingMessageRemovals(): List<MessageEntity>

    /**
     * Keyset page: rows strictly after (afterTime, afterId) in sentAtMillis then id order, so a
     * page ending at (500, "m7") continues with time 500 and ids above "m7", then later times.
     */
    @Query("SELECT * FROM messages WHERE deliveryState = 'DELETING' AND (sentAtMillis > :afterTime OR (sentAtMillis = :afterTime AND id > :afterId)) ORDER BY sentAtMillis, id LIMIT 100")
    suspend fun pendingMessageRemovalPage(afterTime: Long, afterId: String): List<MessageEntity>

    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :id AND deliveryState = 'DELETING'")
    fun observePendingMessageRemovalCount(id: String): Flow<Int>

    /**
     * Both ends inclusive, only the listed states, up to 100 rows per call.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :id AND sentAtMillis >= :since AND sentAtMillis <= :before AND deliveryState IN ('RECEIVED','SENT','DELIVERED','DELIVERY_UNKNOWN') ORDER BY sentAtMillis LIMIT 100")
    suspend fun expiringMessages(id: String, since: Long, before: Long): List<MessageEntity>

    @Query("UPDATE messages SET carrierMessageId = :providerId WHERE id = :messageId")
    suspend fun updateSmsProviderId(messageId: String, providerId: Long)

    /**
     * Deletes only while the imported row still holds this provider id.
     */
    @Query("DELETE FROM messages WHERE id = :importedId AND carrierMessageId = :providerId")
    suspend fun deleteDuplicateImportedSms(importedId: String, providerId: Long)

    @Query("UPDATE conversations SET previewEncrypted = :preview, updatedAtMillis = :time WHERE id = :conversationId")
    suspend fun updateConversationPreview(conversationId: String, preview: ByteArray, time: Long)

    /**
     * Rows in DELETING or DELETED keep their state, so no later report brings a removed message
     * back.
     */
    @Query("UPDATE messages SET deliveryState = :state WHERE id = :messageId AND deliveryState NOT IN ('DELETING','DELETED')")
    suspend fun updateDeliveryState(messageId: String, state: String)

    /**
     * Sets all three fields without checking the current state.
     */
    @Query("UPDATE mms_transactions SET state = :state, attempt = :attempt, nextAttemptAtMillis = :nextAttemptAtMillis WHERE id = :id")
    suspend fun updateMmsState(id: String, state: String, attempt: Int, nextAttemptAtMillis: Long?)

    /**
     * Returns 1 only for a PLATFORM_OUTGOING row still in SENDING or SEND_UNCONFIRMED, so a
     * finished row is not changed again.
     */
    @Query("UPDATE mms_transactions SET state = :state WHERE id = :id AND direction = 'PLATFORM_OUTGOING' AND state IN ('SENDING','SEND_UNCONFIRMED')")
    suspend fun finishPlatformMms(id: String, state: String): Int

    /**
     * Sends still in SENDING and created before the cut-off become SEND_UNCONFIRMED; returns how
     * many.
     */
    @Query("UPDATE mms_transactions SET state = 'SEND_UNCONFIRMED' WHERE direction = 'PLATFORM_OUTGOING' AND state = 'SENDING' AND conversationId = :conversationId AND createdAtMillis < :before")
    suspend fun expirePlatformMms(conversationId: String, before: Long): Int

    /**
     * Compare-and-set: moves only if state and attempt are what the caller read; 0 means another
     * step changed the row first.
     */
    @Query("UPDATE mms_transactions SET state = :next, stagedPayloadId = :payload WHERE id = :id AND direction = 'PLATFORM_INCOMING' AND state = :expected AND attempt = :attempt")
    suspend fun advanceIncomingMms(id: String, expected: String, next: String, payload: String?, attempt: Int): Int

    /**
     * Increments attempt, so any caller still holding the old number matches no row afterwards;
     * the staged payload is cleared for the new download.
     */
    @Query("UPDATE mms_transactions SET state = 'DOWNLOADING', stagedPayloadId = NULL, attempt = attempt + 1 WHERE id = :id AND direction = 'PLATFORM_INCOMING' AND state = :expected AND attempt = :attempt")
    suspend fun beginIncomingMms(id: String, expected: String, attempt: Int): Int

    @Query("UPDATE mms_transactions SET attachmentIdsEncrypted = :encrypted WHERE id = :id AND attempt = :attempt AND conversationId = :conversationId AND direction = 'PLATFORM_INCOMING' AND state = 'RECEIVED' AND attachmentIdsEncrypted IS NULL")
    suspend fun bindReceivedMmsAttachments(id: String, attempt: Int, conversationId: String, encrypted: ByteArray): Int

    /**
     * Set once: a second call leaves the first provider id and returns 0.
     */
    @Query("UPDATE mms_transactions SET providerMessageId = :providerMessageId WHERE id = :id AND providerMessageId IS NULL")
    suspend fun attachMmsProviderMessage(id: String, providerMessageId: Long): Int

    @Query("DELETE FROM mms_attachments WHERE id = :id")
    suspend fun deleteMmsAttachment(id: String)

    /**
     * Overwrites all processing fields together, nulls included.
     */
    @Query("UPDATE mms_attachments SET processedPayloadId = :processedPayloadId, actualOutputBytes = :actualBytes, processingState = :state, processingErrorEncrypted = :errorEncrypted, processingProgress = :progress WHERE id = :id")
    suspend fun updateMmsAttachmentProcessing(id: String, processedPayloadId: String?, actualBytes: Long?, state: String, errorEncrypted: ByteArray?, progress: Int)

    /**
     * Progress changes only while PROCESSING, so a late update does not touch a finished or failed
     * attachment.
     */
    @Query("UPDATE mms_attachments SET processingProgress = :progress WHERE id = :id AND processingState = 'PROCESSING'")
    suspend fun updateMmsAttachmentProgress(id: String, progress: Int)

    @Query("UPDATE conversations SET archived = :archived WHERE id = :conversationId")
    suspend fun setArchived(conversationId: String, archived: Boolean)

    @Query("DELETE FROM sms_part_status WHERE messageId = :id")
    suspend fun removePartStatuses(id: String)

    /**
     * Only DELETING rows finish, so a row reaches DELETED only after being marked.
     */
    @Query("UPDATE messages SET deliveryState = 'DELETED' WHERE id = :id AND deliveryState = 'DELETING'")
    suspend fun finishMessageRemoval(id: String)

    /**
     * Returns 1 when a RECEIVED attachment of that conversation was hidden, 0 otherwise.
     */
    @Query("UPDATE mms_attachments SET state = 'DELETING' WHERE id = :id AND conversationId = :conversationId AND state = 'RECEIVED'")
    suspend fun hideReceivedAttachment(id: String, conversationId: String): Int

    /**
     * Only the counter is reset; message rows stay unchanged.
     */
    @Query("UPDATE conversations SET unreadCount = 0 WHERE id = :conversationId")
    suspend fun markRead(conversationId: String)
}
