/*
 * Turns the encrypted inbox, message and saved-message rows from the DAO into decrypted flows, and
 * writes imports, outgoing messages and archive or read state back through it. The streaming
 * readers share one pattern: on each DAO emission they build a fresh id-keyed cache and reuse the
 * previous plaintext wherever the stored ciphertext bytes are unchanged. They swap that cache in
 * only after the whole list is mapped. observeInbox adds a per-collection search index and an
 * archived filter on top of observeDecryptedInbox. Text written here passes through the cipher
 * first, and blocking work runs on the IO or Default dispatchers.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.MmsHistoryContentCodec
import com.renvotro.midnightmessenger.model.ChannelSecurity
import com.renvotro.midnightmessenger.model.Conversation
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Keeps no state between calls beyond the DAO and cipher; each collection of a returned flow owns
 * its own caches.
 */
class UnifiedConversationRepository(
    private val dao: InboxDao,
    private val cipher: InboxFieldCipher,
) {
    /**
     * The result still follows inbox changes, but the query never changes and only unarchived rows
     * appear.
     */
    fun observeInbox(search: String = ""): Flow<List<Conversation>> = observeInbox(flowOf(search))

    fun observeInbox(search: Flow<String>, archived: Flow<Boolean> = flowOf(false)): Flow<List<Conversation>> = flow {
        // A new index per collection, mutated only inside the map step below.
        val index = InboxSearchIndex()
        val decryptedInbox = observeDecryptedInbox()
            .map { conversations ->
                index.update(conversations.map(Pair<Boolean, Conversation>::second))
                // Pairing each row list with a snapshot taken right after update keeps the filter
                // consistent with exactly those rows, even when a query change re-runs it later.
                conversations to index.snapshot()
            }
        // Nothing is emitted until all three sources have produced a value; after that, a new
        // query re-filters the last rows without touching the DAO.
        combine(
            decryptedInbox,
            // An empty query applies immediately; typing is debounced
            search.map(String::trim).distinctUntilChanged().debounce { query -> if (query.isEmpty()) 0L else 150L },
            archived.distinctUntilChanged(),
        ) { (rows, snapshot), query, showArchived ->
            val prepared = InboxSearchIndex.prepare(query)
            // Rows keep DAO order; showArchived true yields only archived rows, false only
            // unarchived ones.
            rows
                .asSequence()
                .filter { (archived, _) -> archived == showArchived }
                .map { (_, conversation) -> conversation }
                .filter { conversation -> snapshot.matches(conversation.id, prepared) }
                .toList()
        }
            .distinctUntilChanged()
            .collect { emit(it) }
    }.flowOn(Dispatchers.Default)

    private fun observeDecryptedInbox(): Flow<List<Pair<Boolean, Conversation>>> = flow {
        // Maps id to the entity last seen and its decrypted conversation; only the previous
        // emission's entries survive.
        var cache = emptyMap<String, Pair<ConversationEntity, Conversation>>()
        dao.observeAllConversations().collect { entities ->
            val nextCache = HashMap<String, Pair<ConversationEntity, Conversation>>(entities.size)
            val rows = ArrayList<Pair<Boolean, Conversation>>(entities.size)
            entities.forEach { entity ->
                val cached = cache[entity.id]
                val conversation = Conversation(
                    id = entity.id,
                    displayName = decryptCached(entity.displayNameEncrypted, cached?.first?.displayNameEncrypted, cached?.second?.displayName),
                    address = decryptCached(entity.addressEncrypted, cached?.first?.addressEncrypted, cached?.second?.address),
                    preview = decryptCached(entity.previewEncrypted, cached?.first?.previewEncrypted, cached?.second?.preview),
                    time = InboxTimeFormatter.relative(entity.updatedAtMillis),
                    unread = entity.unreadCount,
                    security = ChannelSecurity.valueOf(entity.channel),
                    participantCount = entity.participantCount,
                    archived = entity.archived,
                )
                nextCache[entity.id] = entity to conversation
                rows += entity.archived to conversation
            }
            // Rebuilding the map means ids the DAO no longer returns drop out of the cache.
            cache = nextCache
            emit(rows)
        }
    }.flowOn(Dispatchers.IO)

    // Reuses the previous plaintext while the stored ciphertext is unchanged
    private fun decryptCached(encrypted: ByteArray, cachedEncrypted: ByteArray?, cachedPlain: String?): String =
        if (cachedEncrypted != null && cachedPlain != null && cachedEncrypted.contentEquals(encrypted)) {
            cachedPlain
        } else {
            cipher.decrypt(encrypted)
        }

    /**
     * Reads every stored conversation once, drops items whose row already matches on channel,
     * time, counts, carrier thread id and the three decrypted texts, and merges the rest in one
     * DAO call.
     */
    suspend fun `import`(items: List<ConversationImport>) = withContext(Dispatchers.IO) {
        val existingById = dao.allConversations().associateBy { it.id }
        val changed = items.filterNot { item ->
            val existing = existingById[item.id]
            existing != null &&
                existing.channel == item.security.name &&
                existing.updatedAtMillis == item.updatedAtMillis &&
                existing.unreadCount == item.unreadCount.coerceAtLeast(0) &&
                existing.participantCount == item.participantCount.coerceAtLeast(1) &&
                existing.carrierThreadId == item.carrierThreadId &&
                cipher.decrypt(existing.displayNameEncrypted) == item.displayName &&
                cipher.decrypt(existing.addressEncrypted) == item.address &&
                cipher.decrypt(existing.previewEncrypted) == item.preview
        }
        // When every item matches, no write reaches the DAO.
        if (changed.isNotEmpty()) {
            dao.mergeImportedConversations(changed.map { item ->
                ConversationEntity(
                    id = item.id,
                    channel = item.security.name,
                    displayNameEncrypted = cipher.encrypt(item.displayName),
                    addressEncrypted = cipher.encrypt(item.address),
                    previewEncrypted = cipher.encrypt(item.preview),
                    draftEncrypted = item.draft?.let(cipher::encrypt),
                    updatedAtMillis = item.updatedAtMillis,
                    unreadCount = item.unreadCount.coerceAtLeast(0),
                    participantCount = item.participantCount.coerceAtLeast(1),
                    archived = item.archived,
                    carrierThreadId = item.carrierThreadId,
                )
            })
        }
    }

    /**
     * Same effect as setArchived(id, true).
     */
    suspend fun archive(id: String) {
        dao.setArchived(id, true)
    }

    suspend fun setArchived(id: String, value: Boolean) {
        dao.setArchived(id, value)
    }

    suspend fun archiveBatch(ids: Set<String>, value: Boolean) = dao.archiveBatch(ids, value)

    suspend fun undoArchiveBatch(result: ArchiveBatchResult) = dao.undoArchiveBatch(result)

    /**
     * Returns null when no row has this id; decrypts without any cache.
     */
    suspend fun find(id: String): Conversation? = withContext(Dispatchers.IO) { dao.conversationById(id)?.let(::decrypt) }

    suspend fun markRead(id: String) {
        dao.markRead(id)
    }

    /**
     * Takes a conversation out of the inbox: every message that may be deleted starts its removal
     * (the message removal sweep then clears its local and phone copies, as for a single deleted
     * message), and the row is marked read and archived, as no conversation row is ever dropped.
     */
    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        // first() takes one snapshot, so messages arriving afterwards are not removed; each
        // message is decrypted so the policy can judge it.
        val removable = dao.observeMessages(id).first().filter { MessageLifecyclePolicy.canDelete(decryptMessage(it)) }
        // One ciphertext of the empty string is shared by every batch.
        val empty = cipher.encrypt("")
        // Batches commit whole; a batch whose rows changed meanwhile stays for the next attempt.
        removable.chunked(100).forEach { batch -> dao.beginMessageRemovalBatch(batch, empty) }
        // The read and archive steps run even when no message was removable.
        dao.markRead(id)
        dao.setArchived(id, true)
    }

    /**
     * run makes the require check happen at call time, not on collection: 501 references, or any
     * negative saved time, throw IllegalArgumentException at once.
     */
    fun observeSavedMessages(references: Map<SavedMessageRef, Long>): Flow<List<SavedMessageItem>> = run {
        require(references.size <= 500 && references.values.all { it >= 0L })
        // A copy, so later changes to the caller's map do not alter this flow.
        val snapshot = references.toMap()
        // No references means a single empty list and no DAO queries.
        if (snapshot.isEmpty()) flowOf(emptyList()) else flow {
            var messageCache = emptyMap<String, Pair<MessageEntity, DisplayMessage>>()
            var nameCache = emptyMap<String, Pair<ByteArray, String>>()
            // Either table changing re-runs the mapping; the id lists are deduplicated before
            // querying.
            combine(
                dao.observeSavedMessageRows(snapshot.keys.map(SavedMessageRef::messageId).distinct()),
                dao.observeSavedConversations(snapshot.keys.map(SavedMessageRef::conversationId).distinct()),
            ) { messages, conversations -> messages to conversations }
                .collect { (allMessages, allConversations) ->
                    val messages = allMessages.associateBy { it.id }
                    val conversations = allConversations.associateBy { it.id }
                    val nextMessages = mutableMapOf<String, Pair<MessageEntity, DisplayMessage>>()
                    val nextNames = mutableMapOf<String, Pair<ByteArray, String>>()
                    val rows = snapshot.map { (ref, savedAt) ->
                        val conversation = conversations[ref.conversationId]
                        // A message is used only if it belongs to the conversation the reference
                        // names.
                        val message = messages[ref.messageId]?.takeIf { it.conversationId == ref.conversationId }
                        // Kept when the conversation is missing or its name fails to decrypt,
                        // because the assignment below never completes in that case.
                        var displayName = "Conversation unavailable"
                        // A body is only shown while its conversation exists; an unreadable row leaves it empty
                        val body = conversation?.let { row ->
                            try {
                                // nextNames is checked first, so several references to one
                                // conversation decrypt its name once per emission.
                                val cached = nextNames[row.id] ?: nameCache[row.id]
                                displayName = if (cached == null || !cached.first.contentEquals(row.displayNameEncrypted)) {
                                    cipher.decrypt(row.displayNameEncrypted)
                                } else {
                                    cached.second
                                }
                                nextNames[row.id] = row.displayNameEncrypted to displayName
                                message?.let { entity ->
                                    val cachedBody = messageCache[entity.id]
                                    // The same reuse rule as observeMessageWindow: decrypt only
                                    // when the body bytes differ from the cached entity's.
                                    val display = if (cachedBody == null || !cachedBody.first.bodyEncrypted.contentEquals(entity.bodyEncrypted)) {
                                        decryptMessage(entity)
                                    } else {
                                        // Keeps the decrypted text but refreshes the time,
                                        // direction and delivery state from the current row.
                                        cachedBody.second.copy(
                                            sentAtMillis = entity.sentAtMillis,
                                            outgoing = entity.direction == "OUTGOING",
                                            deliveryState = entity.deliveryState,
                                        )
                                    }
                                    nextMessages[entity.id] = entity to display
                                    display
                                }
                            } catch (e: CancellationException) {
                                // Rethrown so a cancelled collector is not treated as an
                                // unreadable row.
                                throw e
                            } catch (e: Exception) {
                                // Any other failure yields a null body; cache entries added before
                                // the failure remain in the next caches.
                                null
                            }
                        }
                        // archived is false when the conversation row is missing.
                        SavedMessageItem(ref, savedAt, displayName, body, conversation?.archived == true)
                    }
                    messageCache = nextMessages
                    nameCache = nextNames
                    emit(SavedMessageSearch.select(rows, query = ""))
                }
        }
            .distinctUntilChanged()
            .flowOn(Dispatchers.IO)
    }

    /**
     * Decrypts every message on every emission, with no cache.
     */
    fun observeMessages(conversationId: String): Flow<List<DisplayMessage>> = dao.observeMessages(conversationId)
        .map { messages -> messages.map(::decryptMessage) }
        .flowOn(Dispatchers.IO)

    fun observeMessageWindow(conversationId: String, limit: Int): Flow<MessageWindow> = flow {
        // Checked inside the flow, so an out-of-range limit throws only when collection starts.
        require(limit in 1..5_000)
        var cache = emptyMap<String, Pair<MessageEntity, DisplayMessage>>()
        // One extra row tells whether older messages exist
        dao.observeMessageWindow(conversationId, limit + 1).collect { descending ->
            val next = mutableMapOf<String, Pair<MessageEntity, DisplayMessage>>()
            // With limit 50 the DAO is asked for 51 rows; if 51 come back, 50 are shown and the
            // window reports older messages.
            val messages = descending.take(limit).map { entity ->
                val cached = cache[entity.id]
                val message = if (cached == null || !cached.first.bodyEncrypted.contentEquals(entity.bodyEncrypted)) {
                    decryptMessage(entity)
                } else {
                    cached.second.copy(
                        sentAtMillis = entity.sentAtMillis,
                        outgoing = entity.direction == "OUTGOING",
                        deliveryState = entity.deliveryState,
                    )
                }
                next[entity.id] = entity to message
                message
            }
            cache = next
            emit(MessageWindow(messages, descending.size > limit))
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    /**
     * The returned id is the key that linkSmsProviderId, updateDeliveryState and
     * recordSmsPartStatus take.
     */
    suspend fun saveOutgoing(conversationId: String, recipient: String, body: String, sentAtMillis: Long = System.currentTimeMillis()): String =
        withContext(Dispatchers.IO) {
            // Checked before any write, so a blank body stores nothing.
            require(body.isNotBlank()) { "Message cannot be blank" }
            // A prefix other than "carrier-mms:" means decryptMessage shows this body as plain
            // text.
            val messageId = "local-sms:${UUID.randomUUID()}"
            // New outgoing rows start as QUEUED with no carrier message id.
            dao.upsertMessages(listOf(MessageEntity(messageId, conversationId, cipher.encrypt(recipient), cipher.encrypt(body), sentAtMillis, "OUTGOING", "QUEUED", carrierMessageId = null)))
            // The conversation preview and time are set from the same body and send time.
            dao.updateConversationPreview(conversationId, cipher.encrypt(body), sentAtMillis)
            messageId
        }

    suspend fun linkSmsProviderId(messageId: String, providerId: Long) {
        dao.linkSmsProviderId(messageId, providerId)
    }

    suspend fun updateDeliveryState(messageId: String, state: String) {
        dao.updateDeliveryState(messageId, state)
    }

    suspend fun recordSmsPartStatus(
        messageId: String,
        partIndex: Int,
        partCount: Int,
        phase: String,
        succeeded: Boolean,
    ): SmsPartStatusUpdate = dao.recordPartStatus(messageId, partIndex, partCount, phase, succeeded)

    /**
     * Uncached decryption used by find; the fields are filled the same way as in
     * observeDecryptedInbox.
     */
    private fun decrypt(item: ConversationEntity) = Conversation(
        id = item.id,
        displayName = cipher.decrypt(item.displayNameEncrypted),
        address = cipher.decrypt(item.addressEncrypted),
        preview = cipher.decrypt(item.previewEncrypted),
        time = InboxTimeFormatter.relative(item.updatedAtMillis),
        unread = item.unreadCount,
        security = ChannelSecurity.valueOf(item.channel),
        participantCount = item.participantCount,
        archived = item.archived,
    )

    internal fun decryptMessage(item: MessageEntity): DisplayMessage {
        val body = cipher.decrypt(item.bodyEncrypted)
        // Only ids with the "carrier-mms:" prefix are decoded as MMS content; when decoding yields
        // null, the raw body is shown.
        val content = body.takeIf { item.id.startsWith("carrier-mms:") }
            ?.let(MmsHistoryContentCodec::decode)
        return DisplayMessage(item.id, content?.displayText ?: body, item.sentAtMillis, item.direction == "OUTGOING", item.deliveryState, content)
    }
}
