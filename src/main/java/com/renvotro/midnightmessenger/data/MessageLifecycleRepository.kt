/*
 * Removes and expires messages in two phases: a row is first marked for removal through the DAO,
 * then `finish` deletes its local and provider copies and only then completes the row. Each
 * user-facing entry point takes the `DisplayMessage` the user reviewed, reloads and decrypts the
 * stored row, and gives up if the two differ. `finishAliases` runs `finish` on the row and on each
 * related alias still in DELETING. `resumeRemovalPage` pages through pending removals to retry
 * them, and `expire` marks and finishes messages past the retention window.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.MmsHistoryContentCodec
import java.util.concurrent.CancellationException

class MessageLifecycleRepository(
    private val dao: InboxDao,
    private val cipher: InboxFieldCipher,
    private val removeProviderCopy: suspend (MessageEntity) -> Boolean,
    private val removeLocalCopies: suspend (MessageEntity) -> Boolean = { true },
    private val onCleanupIssue: (String, MessageCleanupIssue) -> Unit = { _, _ -> },
) {
    // Ids prefixed "carrier-mms:" are decoded as MMS history, and their `displayText` replaces the
    // stored text. Other ids keep the decrypted text and get null MMS content.
    private fun MessageEntity.display(): DisplayMessage {
        val stored = cipher.decrypt(bodyEncrypted)
        val mmsContent = if (id.startsWith("carrier-mms:")) {
            MmsHistoryContentCodec.decode(stored)
        } else {
            null
        }
        return DisplayMessage(
            id,
            mmsContent?.displayText ?: stored,
            sentAtMillis,
            direction == "OUTGOING",
            deliveryState,
            mmsContent,
        )
    }

    // Returns the current body only when the row is still in this conversation, not hidden,
    // exactly equal to the reviewed message, and retryable. Otherwise it returns null.
    suspend fun retryDraft(conversationId: String, reviewed: DisplayMessage): String? {
        val row = dao.messageById(reviewed.id) ?: return null
        if (row.conversationId != conversationId ||
            row.deliveryState in MessageLifecyclePolicy.hiddenStates) return null
        val current = row.display()
        return current.body.takeIf {
            current == reviewed && MessageLifecyclePolicy.canRetry(current)
        }
    }

    suspend fun delete(
        conversationId: String,
        reviewed: DisplayMessage,
    ): MessageRemovalResult {
        // A row that no longer exists counts as CHANGED, not REMOVED.
        val row = dao.messageById(reviewed.id) ?: return MessageRemovalResult.CHANGED
        if (row.conversationId != conversationId ||
            row.deliveryState in MessageLifecyclePolicy.hiddenStates ||
            row.display() != reviewed || !MessageLifecyclePolicy.canDelete(reviewed)
        ) {
            return MessageRemovalResult.CHANGED
        }
        // If the DAO refuses to begin removal, no copies are touched.
        if (!dao.beginMessageRemoval(row, cipher.encrypt(""))) return MessageRemovalResult.CHANGED
        return finishAliases(row)
    }

    suspend fun deleteBatch(
        conversationId: String,
        reviewed: List<DisplayMessage>,
    ): MessageBatchRemoval {
        // Checking every row before marking any means one mismatch fails the whole batch. For
        // example, with three messages where the second changed, the result is (0, 0, 3).
        require(MessageSelection.valid(reviewed))
        val rows = ArrayList<MessageEntity>(reviewed.size)
        for (message in reviewed) {
            val row = dao.messageById(message.id)
            if (row == null || row.conversationId != conversationId ||
                row.deliveryState in MessageLifecyclePolicy.hiddenStates ||
                row.display() != message
            ) return MessageBatchRemoval(0, 0, reviewed.size)
            rows += row
        }
        if (!dao.beginMessageRemovalBatch(rows, cipher.encrypt(""))) {
            return MessageBatchRemoval(0, 0, reviewed.size)
        }
        var removed = 0
        for (row in rows) {
            if (finishAliases(row) == MessageRemovalResult.REMOVED) removed += 1
        }
        // PENDING and CHANGED both go to the second count. For example, five rows with four
        // REMOVED give (4, 1).
        return MessageBatchRemoval(removed, reviewed.size - removed)
    }

    private suspend fun finishAliases(row: MessageEntity): MessageRemovalResult {
        // The copy is set to DELETING only to pass `finish`'s check. `finish` still reloads the
        // stored row and requires DELETING there.
        var result = finish(row.copy(deliveryState = "DELETING"))
        dao.messageRemovalAliases(row).forEach { alias ->
            if (alias.id == row.id || alias.deliveryState != "DELETING") return@forEach
            // If any alias is not REMOVED, the overall result becomes PENDING, even when the main
            // row was removed.
            if (finish(alias) != MessageRemovalResult.REMOVED) result = MessageRemovalResult.PENDING
        }
        return result
    }

    suspend fun finish(row: MessageEntity): MessageRemovalResult {
        check(row.deliveryState == "DELETING")
        val current = dao.messageById(row.id) ?: return MessageRemovalResult.CHANGED
        // An already-finished row counts as REMOVED, so repeated or resumed calls are harmless.
        if (current.deliveryState == "DELETED") return MessageRemovalResult.REMOVED
        // Any change to these fields since marking returns CHANGED without deleting anything.
        if (current.deliveryState != "DELETING" ||
            current.conversationId != row.conversationId ||
            current.carrierMessageId != row.carrierMessageId ||
            current.sentAtMillis != row.sentAtMillis ||
            current.direction != row.direction
        ) return MessageRemovalResult.CHANGED
        try {
            // Local copies first, then the provider copy; only then is the row finished.
            if (!removeLocalCopies(current)) {
                throw MessageCleanupException(MessageCleanupIssue.LOCAL_STORAGE)
            }
            if (!removeProviderCopy(current)) {
                throw MessageCleanupException(MessageCleanupIssue.RETRY_LATER)
            }
            dao.finishMessageRemoval(current.id)
            return MessageRemovalResult.REMOVED
        }
        catch (error: CancellationException) {
            // Coroutine cancellation is rethrown so it is not reported as a cleanup issue.
            throw error
        }
        catch (error: Exception) {
            // Unexpected exceptions are treated as RETRY_LATER.
            val issue = (error as? MessageCleanupException)?.issue
                ?: MessageCleanupIssue.RETRY_LATER
            // Report the issue and leave the row pending.
            onCleanupIssue(row.conversationId, issue)
            return MessageRemovalResult.PENDING
        }
    }

    // Only the first page is processed.
    suspend fun resumeRemovals(): Int = resumeRemovalPage(null).removed

    suspend fun resumeRemovalPage(
        after: MessageCleanupCursor?,
    ): MessageCleanupPage {
        // With no cursor, the query starts from `Long.MIN_VALUE` and an empty id.
        val rows = dao.pendingMessageRemovalPage(
            after?.time ?: Long.MIN_VALUE,
            after?.id.orEmpty(),
        )
        val removed = rows.count { finish(it) == MessageRemovalResult.REMOVED }
        // A full page means more rows may follow.
        val more = rows.size == 100
        // A cursor is returned only for a full page; for example, 40 rows give a null cursor.
        val last = rows.lastOrNull().takeIf { more }
        return MessageCleanupPage(
            removed,
            last?.let { MessageCleanupCursor(it.sentAtMillis, it.id) },
        )
    }

    suspend fun expire(conversationId: String, option: ChatOptions, now: Long): Int {
        // Zero retention disables expiry. The second check keeps the cutoff non-negative; for
        // example, now 1000 and retention 300 give a cutoff of 700.
        if (option.localRetentionMillis == 0L || now < option.localRetentionMillis) return 0
        val rows = dao.expiringMessages(
            conversationId,
            option.localRetentionSince,
            now - option.localRetentionMillis,
        )
        return rows.count {
            // A row counts as expired once its removal has begun, even if `finishAliases` leaves
            // it pending.
            if (
            MessageLifecyclePolicy.expires(
                it.sentAtMillis,
                it.deliveryState,
                option,
                now,
            ) &&
            MessageLifecyclePolicy.canDelete(
                DisplayMessage(
                    it.id,
                    "",
                    it.sentAtMillis,
                    it.direction == "OUTGOING",
                    it.deliveryState,
                ),
            ) &&
            dao.beginMessageRemoval(it, cipher.encrypt(""))
            ) {
                finishAliases(it)
                true
            }
            else {
                false
            }
        }
    }
}
