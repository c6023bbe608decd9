/*
 * Keeps MMS transaction and attachment rows behind the inbox DAO and turns them into decrypted
 * display models. Text fields such as names, MIME types, recipients, attachment ids and errors
 * pass through the cipher on write and again on read, while states, attempt counts and byte sizes
 * stay in plain columns. An attachment is staged and registered, then gets processing updates, and
 * is finally discarded, which removes its row and its staged payloads. A transaction starts as
 * STAGED and later changes state through scheduleRetry, retryNow, cancel or transition, and retry
 * or video work is scheduled or cancelled only when a Context was given.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import com.renvotro.midnightmessenger.carrier.EncryptedMmsStagingStore
import com.renvotro.midnightmessenger.carrier.MediaPreview
import com.renvotro.midnightmessenger.carrier.MmsDraft
import com.renvotro.midnightmessenger.carrier.MmsMediaWorkScheduler
import com.renvotro.midnightmessenger.carrier.MmsPayloadBudget
import com.renvotro.midnightmessenger.carrier.MmsRetryPolicy
import com.renvotro.midnightmessenger.carrier.MmsRetryWorkScheduler
import com.renvotro.midnightmessenger.carrier.MmsTransactionState
import com.renvotro.midnightmessenger.carrier.MmsTransactionTransitionPolicy
import com.renvotro.midnightmessenger.carrier.PreparedMmsAttachment
import com.renvotro.midnightmessenger.carrier.QueuedWapPush
import com.renvotro.midnightmessenger.carrier.StagedMmsPayload
import com.renvotro.midnightmessenger.messaging.MediaQuality
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * With the default null context every scheduler call is skipped, except in stage, where a video
 * needs the context and throws without one.
 */
class MmsTransactionRepository(
    private val dao: InboxDao,
    private val cipher: InboxFieldCipher,
    private val context: Context? = null
) {
    /**
     * Recipients and attachment ids are each stored as one encrypted, newline-joined string, the
     * form queueOutgoing writes. Decrypting and splitting on lines gets them back, with blank
     * lines dropped, so "a\n\nb" counts as two recipients. flowOn moves the DAO flow and the
     * decryption onto Dispatchers.IO.
     */
    fun observeTransactions(conversationId: String): Flow<List<DisplayMmsTransaction>> =
        dao.observeMmsTransactions(conversationId).map { rows ->
            rows.map { row ->
                val attachmentIds = row.attachmentIdsEncrypted
                    ?.let(cipher::decrypt)
                    ?.lineSequence()
                    ?.filter { it.isNotBlank() }
                    ?.toList()
                    .orEmpty()
                DisplayMmsTransaction(
                    id = row.id,
                    direction = row.direction,
                    recipientCount = cipher.decrypt(row.recipientsEncrypted)
                        .lineSequence()
                        .count { it.isNotBlank() },
                    attachmentCount = attachmentIds.size,
                    state = row.state,
                    attempt = row.attempt,
                    nextAttemptAtMillis = row.nextAttemptAtMillis,
                    createdAtMillis = row.createdAtMillis,
                    providerMessageId = row.providerMessageId,
                    attachmentIds = attachmentIds.take(11),
                    conversationId = row.conversationId
                )
            }
        }.flowOn(Dispatchers.IO)

    fun observeAttachments(conversationId: String): Flow<List<DisplayMmsAttachment>> =
        dao.observeMmsAttachments(conversationId).map { rows ->
            rows.map { row ->
                DisplayMmsAttachment(
                    id = row.id,
                    name = cipher.decrypt(row.originalNameEncrypted),
                    mimeType = cipher.decrypt(row.mimeTypeEncrypted),
                    bytes = row.plaintextBytes,
                    quality = MediaQuality.valueOf(row.quality),
                    previewPayloadId = row.previewPayloadId,
                    width = row.width,
                    height = row.height,
                    durationMillis = row.durationMillis,
                    estimatedOutputBytes = row.estimatedOutputBytes,
                    processedPayloadId = row.processedPayloadId,
                    actualOutputBytes = row.actualOutputBytes,
                    processingState = row.processingState,
                    processingError = row.processingErrorEncrypted?.let(cipher::decrypt),
                    processingProgress = ProcessingProgressPolicy.normalized(row.processingProgress),
                    subscriptionId = row.subscriptionId,
                    carrierMaximumBytes = row.carrierMaximumBytes,
                    usableMediaBytes = row.usableMediaBytes,
                    budgetSource = row.budgetSource,
                    state = row.state
                )
            }
        }.flowOn(Dispatchers.IO)

    /**
     * Writes the row through the DAO upsert, keyed by the staged payload id, so the main payload
     * and its attachment row share one id. The row's own state is always "STAGED", and
     * processingState is kept separately.
     */
    internal suspend fun registerAttachment(
        conversationId: String,
        payload: StagedMmsPayload,
        quality: MediaQuality,
        preview: MediaPreview,
        previewPayloadId: String?,
        processedPayloadId: String?,
        actualOutputBytes: Long?,
        processingState: String,
        processingError: String?,
        subscriptionId: Int?,
        budget: MmsPayloadBudget
    ) {
        dao.upsertMmsAttachment(
            MmsAttachmentEntity(
                id = payload.id,
                conversationId = conversationId,
                mimeTypeEncrypted = cipher.encrypt(payload.mimeType),
                originalNameEncrypted = cipher.encrypt(payload.originalName),
                plaintextBytes = payload.plaintextBytes,
                quality = quality.name,
                state = "STAGED",
                createdAtMillis = System.currentTimeMillis(),
                previewPayloadId = previewPayloadId,
                width = preview.width,
                height = preview.height,
                durationMillis = preview.durationMillis,
                estimatedOutputBytes = preview.estimatedOutputBytes,
                processedPayloadId = processedPayloadId,
                actualOutputBytes = actualOutputBytes,
                processingState = processingState,
                processingErrorEncrypted = processingError?.let(cipher::encrypt),
                processingProgress = if (processingState == "READY") {
                    100
                } else {
                    0
                },
                subscriptionId = subscriptionId,
                carrierMaximumBytes = budget.carrierMaximumBytes,
                usableMediaBytes = budget.usableMediaBytes,
                budgetSource = budget.source
            )
        )
    }

    /**
     * The row is read before the delete so that its payload ids survive for the caller to clean
     * up. An unknown id gives both ids as null.
     */
    suspend fun removeAttachment(id: String): AttachmentCleanupIds {
        val entity = dao.mmsAttachment(id)
        dao.deleteMmsAttachment(id)
        return AttachmentCleanupIds(entity?.previewPayloadId, entity?.processedPayloadId)
    }

    /**
     * Stages a prepared, fitted attachment for the conversation and records it: a video is queued
     * for compression, a fitted image is stored as its JPEG, any other file is READY if it fits
     * the budget and TOO_LARGE if not. Returns the file's name and that state. A failure removes
     * whatever was staged.
     */
    internal suspend fun stage(
        conversationId: String,
        attachment: PreparedMmsAttachment,
        store: EncryptedMmsStagingStore,
    ): Pair<String, String> {
        // A missing budget throws before anything is staged, so this path needs no cleanup.
        val budget = requireNotNull(attachment.budget) { "Attachment was not fitted to a line" }
        // Holds staged payload ids in order. The first is always the main payload, which is also
        // the row id, and the catch block relies on that.
        val staged = mutableListOf<String>()
        try {
            // Adding each id inside also records it before any later step can throw.
            val payload = store.stageUri(attachment.uri, 50_000_000L).also { staged += it.id }
            val previewId = attachment.preview.thumbnailJpeg?.let {
                store.stageBytes(it, "image/jpeg", "private-preview.jpg").also { preview -> staged += preview.id }.id
            }
            val image = attachment.image
            // The video check comes first, so a video goes to compression even when the attachment
            // also carries an image.
            val state = when {
                payload.mimeType.startsWith("video/") -> {
                    // The row is written before the work is queued. If context is null,
                    // requireNotNull throws after the write, and the catch removes the row and
                    // payloads again.
                    registerAttachment(conversationId, payload, attachment.quality, attachment.preview, previewId, null, null, "QUEUED", null, attachment.subscriptionId, budget)
                    MmsMediaWorkScheduler.enqueueVideo(requireNotNull(context) { "Video work needs a context" }, payload.id)
                    "QUEUED"
                }
                image != null -> {
                    val processed = store.stageBytes(image.jpegBytes, "image/jpeg", "carrier-image.jpg").also { staged += it.id }
                    registerAttachment(conversationId, payload, attachment.quality, attachment.preview, previewId, processed.id, image.jpegBytes.size.toLong(), "READY", null, attachment.subscriptionId, budget)
                    "READY"
                }
                else -> {
                    // For example, 1,200,000 bytes against 1,000,000 usable bytes gives TOO_LARGE
                    // with no actual size and an error text. A 900,000-byte file gives READY with
                    // 900,000 as its actual size.
                    val tooLarge = payload.plaintextBytes > budget.usableMediaBytes
                    val status = if (tooLarge) "TOO_LARGE" else "READY"
                    registerAttachment(
                        conversationId, payload, attachment.quality, attachment.preview, previewId, null,
                        payload.plaintextBytes.takeUnless { tooLarge }, status,
                        if (tooLarge) "File exceeds the current carrier limit" else null, attachment.subscriptionId, budget,
                    )
                    status
                }
            }
            return payload.originalName to state
        } catch (error: Throwable) {
            // Only the first id names a row. runCatching keeps a failing cleanup step from
            // replacing the original error, which is rethrown afterwards.
            staged.firstOrNull()?.let { runCatching { dao.deleteMmsAttachment(it) } }
            staged.forEach { runCatching { store.delete(it) } }
            throw error
        }
    }

    /** Drops a staged attachment: its pending video work, its row and every payload it kept. */
    suspend fun discard(id: String, store: EncryptedMmsStagingStore) {
        // Pending video work is cancelled before the row is removed. Without a context this step
        // is skipped.
        context?.let { MmsMediaWorkScheduler.cancel(it, id) }
        val ids = removeAttachment(id)
        // The main payload is deleted by the attachment id itself; the preview and processed
        // payloads use the ids read before the row was removed.
        store.delete(id)
        ids.previewPayloadId?.let(store::delete)
        ids.processedPayloadId?.let(store::delete)
    }

    /**
     * Picks up transactions the app stopped in the middle of: one that was waiting for a network
     * gets a retry (or fails for good once retries are spent), and a scheduled retry gets its work
     * back. Staged drafts wait for the user. Returns how many were picked up.
     */
    suspend fun recoverInterrupted(now: Instant = Instant.now()): Int {
        // The counter grows only for the two handled states, because continue skips the increment
        // for any other state.
        var recovered = 0
        for (row in dao.pendingMmsTransactions()) {
            when (row.state) {
                // A row left waiting for a network is treated as a failed attempt. scheduleRetry
                // raises its attempt count and either schedules work or marks it
                // FAILED_PERMANENTLY.
                MmsTransactionState.WAITING_FOR_NETWORK.name -> scheduleRetry(row.id, row.attempt, now)
                MmsTransactionState.RETRY_SCHEDULED.name -> {
                    val next = row.nextAttemptAtMillis
                    // A scheduled retry with no time cannot be scheduled again. It goes through
                    // transition, which throws if the policy forbids this move, and that throw
                    // also ends the loop.
                    if (next == null) {
                        transition(row.id, MmsTransactionState.FAILED_PERMANENTLY)
                    } else {
                        // The stored time is used as it is, even when it is already earlier than
                        // now.
                        context?.let { MmsRetryWorkScheduler.schedule(it, row.id, Instant.ofEpochMilli(next)) }
                    }
                }
                else -> continue
            }
            recovered += 1
        }
        return recovered
    }

    suspend fun updateAttachmentProcessing(
        id: String,
        processedPayloadId: String?,
        actualBytes: Long?,
        state: String,
        error: String?
    ) {
        // Progress follows the same rule as registerAttachment: 100 for READY and 0 for any other
        // state, so a failed or requeued job starts again from 0.
        dao.updateMmsAttachmentProcessing(
            id = id,
            processedPayloadId = processedPayloadId,
            actualBytes = actualBytes,
            state = state,
            errorEncrypted = error?.let(cipher::encrypt),
            progress = if (state == "READY") 100 else 0
        )
    }

    suspend fun updateAttachmentProgress(id: String, progress: Int) {
        dao.updateMmsAttachmentProgress(id, ProcessingProgressPolicy.normalized(progress))
    }

    suspend fun processingAttachmentIds(): List<String> =
        dao.processingMmsAttachments().map { it.id }

    /**
     * The row is keyed by the push transaction id, so a repeated push with the same id is upserted
     * onto the existing row. An empty recipient string keeps the column non-null, and
     * observeTransactions counts zero recipients for it.
     */
    suspend fun queueIncoming(push: QueuedWapPush) {
        dao.upsertMmsTransaction(
            MmsTransactionEntity(
                id = push.transactionId,
                conversationId = null,
                direction = "INCOMING",
                recipientsEncrypted = cipher.encrypt(""),
                subjectEncrypted = null,
                textEncrypted = null,
                stagedPayloadId = push.stagedPayloadId,
                subscriptionId = null,
                state = "STAGED",
                attempt = 0,
                nextAttemptAtMillis = null,
                createdAtMillis = push.receivedAt.toEpochMilli(),
                attachmentIdsEncrypted = null,
                providerMessageId = null
            )
        )
    }

    /**
     * A random UUID gives every call a new row, even for the same draft. Recipients and attachment
     * ids are newline-joined, the form that observeTransactions splits.
     */
    suspend fun queueOutgoing(draft: MmsDraft): String {
        val id = UUID.randomUUID().toString()
        dao.upsertMmsTransaction(
            MmsTransactionEntity(
                id = id,
                conversationId = draft.conversationId,
                direction = "OUTGOING",
                recipientsEncrypted = cipher.encrypt(draft.recipients.joinToString("\n")),
                subjectEncrypted = draft.subject?.let(cipher::encrypt),
                textEncrypted = draft.text?.let(cipher::encrypt),
                stagedPayloadId = null,
                subscriptionId = draft.subscriptionId,
                state = "STAGED",
                attempt = 0,
                nextAttemptAtMillis = null,
                createdAtMillis = System.currentTimeMillis(),
                attachmentIdsEncrypted = cipher.encrypt(draft.attachmentIds.joinToString("\n")),
                providerMessageId = null
            )
        )
        return id
    }

    /**
     * Writes the state directly, without the transition policy. For example, failedAttempt 2
     * stores attempt 3. A null time from MmsRetryPolicy means retries are spent: the row becomes
     * FAILED_PERMANENTLY with no next time, and no work is scheduled.
     */
    suspend fun scheduleRetry(
        id: String,
        failedAttempt: Int,
        now: Instant = Instant.now()
    ): MmsTransactionState {
        val next = MmsRetryPolicy.nextAttemptAt(failedAttempt, now)
        val state = if (next == null) {
            MmsTransactionState.FAILED_PERMANENTLY
        } else {
            MmsTransactionState.RETRY_SCHEDULED
        }
        dao.updateMmsState(
            id = id,
            state = state.name,
            attempt = failedAttempt + 1,
            nextAttemptAtMillis = next?.toEpochMilli()
        )
        if (next != null) {
            context?.let { MmsRetryWorkScheduler.schedule(it, id, next) }
        }
        return state
    }

    /**
     * Scheduled work is cancelled first, so it does not fire after the reset. Attempt 0 makes the
     * retry policy count again from the start, and the transition policy is not consulted here.
     */
    suspend fun retryNow(id: String) {
        context?.let { MmsRetryWorkScheduler.cancel(it, id) }
        dao.updateMmsState(
            id = id,
            state = "STAGED",
            attempt = 0,
            nextAttemptAtMillis = null
        )
    }

    /**
     * Does the same reset as retryNow but ends in CANCELLED, again without checking the transition
     * policy.
     */
    suspend fun cancel(id: String) {
        context?.let { MmsRetryWorkScheduler.cancel(it, id) }
        dao.updateMmsState(
            id = id,
            state = "CANCELLED",
            attempt = 0,
            nextAttemptAtMillis = null
        )
    }

    /**
     * Throws IllegalArgumentException when the row is missing, when its stored state is not an
     * enum name, or when the policy rejects the move. The attempt and next time are carried over
     * unchanged.
     */
    suspend fun transition(id: String, to: MmsTransactionState) {
        val entity = requireNotNull(dao.mmsTransaction(id)) { "MMS transaction is unavailable" }
        val from = MmsTransactionState.valueOf(entity.state)
        require(MmsTransactionTransitionPolicy.canTransition(from, to)) {
            "Unsafe MMS state transition: $from to $to"
        }
        dao.updateMmsState(
            id = id,
            state = to.name,
            attempt = entity.attempt,
            nextAttemptAtMillis = entity.nextAttemptAtMillis
        )
    }

    /**
     * A non-positive id is rejected before the DAO is called. The DAO returns the number of rows
     * it updated, and any result other than exactly one makes check throw IllegalStateException.
     */
    suspend fun attachProviderMessage(id: String, providerMessageId: Long) {
        require(providerMessageId > 0L) { "Provider message id is invalid" }
        check(dao.attachMmsProviderMessage(id, providerMessageId) == 1) {
            "Provider message is already attached or transaction is unavailable"
        }
    }
}
