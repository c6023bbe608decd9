/*
 * Runs message deletion, draft retry and periodic expiry cleanup on a shared IO scope, building a
 * new MessageLifecycleRepository for each operation. Deletions and the sweep's mutating steps go
 * through the work gate's change blocks, while sweep wraps its whole pass in scan. Cleanup issues
 * reported by the repository are collected per conversation in cleanupIssues. sweep attempts every
 * conversation before throwing IOException when any step failed.
 */
package com.renvotro.midnightmessenger.data

import android.content.Context
import com.renvotro.midnightmessenger.carrier.AndroidSmsRole
import com.renvotro.midnightmessenger.carrier.CarrierMessageHistory
import com.renvotro.midnightmessenger.carrier.EncryptedMmsStagingStore
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

internal object AndroidMessageLifecycle {
    /**
     * SupervisorJob keeps one failed deletion from cancelling the other jobs started on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val work = MessageLifecycleWorkGate()
    private val mutableCleanupIssues = MutableStateFlow<Map<String, MessageCleanupIssue>>(emptyMap())
    val cleanupIssues: StateFlow<Map<String, MessageCleanupIssue>> = mutableCleanupIssues

    // Keeps issues for at most 100 conversations, the newest one last.
    private fun noteIssue(conversation: String, issue: MessageCleanupIssue) {
        // Dropping the key first moves a repeated conversation to the end. With 100 entries and a
        // new conversation, only the newest 99 are kept, giving 100 again.
        val retained = (mutableCleanupIssues.value - conversation).entries.toList()
            .takeLast(99)
            .associate { it.toPair() }
        mutableCleanupIssues.value = retained + (conversation to issue)
    }

    private fun repository(context: Context): MessageLifecycleRepository {
        val dao = EncryptedInboxDatabase.get(context).inboxDao()
        val cipher = AndroidInboxCipher()
        // The first callback removes the carrier copy. The second reports success only when the
        // saved mark is gone or never applied and the received MMS removal succeeds.
        return MessageLifecycleRepository(dao, cipher, { entity ->
            AndroidCarrierMessageRemoval(context).remove(entity)
        }, { entity ->
            val ref = if (SavedMessageRef.valid(entity.conversationId, entity.id)) {
                SavedMessageRef(entity.conversationId, entity.id)
            } else {
                null
            }
            (ref == null ||
                AndroidSavedMessages.get(context).setSaved(ref, false).await() ==
                SavedChange.REMOVED) &&
                ReceivedMmsRemoval(dao, cipher) { staging ->
                    EncryptedMmsStagingStore(context).deleteIfPresent(staging)
                }.remove(entity)
        }, ::noteIssue)
    }

    fun delete(
        context: Context,
        conversation: String,
        reviewed: DisplayMessage,
    ): kotlinx.coroutines.Deferred<MessageRemovalResult> =
        scope.async {
            work.change {
                // The application context keeps the repository from holding the caller's context.
                val repository = repository(context.applicationContext)
                repository.delete(conversation, reviewed).also {
                    MessageExpiryWorker.schedule(context)
                }
            }
        }

    fun deleteBatch(
        context: Context,
        conversation: String,
        reviewed: List<DisplayMessage>,
    ): kotlinx.coroutines.Deferred<MessageBatchRemoval> {
        // The copy fixes the batch at call time, so later changes to the caller's list do not
        // affect the deletion.
        val frozen = reviewed.toList()
        return scope.async {
            work.change {
                val repository = repository(context.applicationContext)
                repository.deleteBatch(conversation, frozen).also {
                    MessageExpiryWorker.schedule(context)
                }
            }
        }
    }

    suspend fun retryDraft(
        context: Context,
        conversation: String,
        reviewed: DisplayMessage,
    ): String? =
        withContext(Dispatchers.IO) {
            repository(context.applicationContext).retryDraft(conversation, reviewed)
        }

    suspend fun sweep(context: Context) {
        work.scan {
            val repository = repository(context)
            val removalCursor = AndroidMessageCleanupCursor(context)
            // Pending removals resume from the stored cursor, and the returned cursor is saved for
            // the next pass.
            work.change {
                removalCursor.write(repository.resumeRemovalPage(removalCursor.read()).next)
            }
            val imports = MessageExpiryImports(AndroidMessageExpiryCursor(context)) { id, cursor, range ->
                CarrierMessageHistory.loadPage(context, id, cursor, range).getOrThrow()
            }
            var incomplete = false
            val options = AndroidChatOptions.get(context)
            // Timers are retained only after the reload finishes with ready options. A failure
            // marks the pass incomplete without stopping it.
            options.retryLoad().join()
            if (options.state.value.ready) {
                try {
                    imports.retainCurrentTimers(options.state.value.entries)
                } catch (e: Exception) {
                    incomplete = true
                }
            }
            options.withLocalRetention { id, local ->
                val now = System.currentTimeMillis()
                try {
                    // Carrier history is imported only while the app holds the SMS role.
                    if (AndroidSmsRole.isHeld(context)) {
                        work.change { imports.step(id, local, now) }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    incomplete = true
                }
                // Expiry still runs for this conversation even if the import step failed.
                try {
                    work.change { repository.expire(id, local, now) }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    incomplete = true
                }
            }
            if (incomplete) {
                // The exception is thrown only after every conversation was attempted, so the
                // caller can schedule another pass.
                throw IOException("Message cleanup needs another pass")
            }
        }
    }
}
