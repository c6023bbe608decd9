/*
 * Lazily builds one process-wide SmsSendQueue with double-checked locking: the volatile field is
 * read without a lock, then rechecked inside synchronized, so concurrent first calls create only
 * one queue. The queue runs on an IO scope whose SupervisorJob keeps one failed child from
 * cancelling the others, and sends SMS through AndroidSmsSender and MMS through PlatformMmsSender.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import com.renvotro.midnightmessenger.ai.AndroidWritingStyleStore
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.ChatDrafts
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object SmsSendCoordinator {
    @Volatile
    private var instance: SmsSendQueue? = null

    fun get(context: Context): SmsSendQueue = instance ?: synchronized(this) {
        instance ?: run {
            // The application context is used so the singleton holds no short-lived context.
            val appContext = context.applicationContext
            val repository = UnifiedConversationRepository(
                EncryptedInboxDatabase.get(appContext).inboxDao(),
                AndroidInboxCipher(),
            )
            val sender = AndroidSmsSender(appContext, repository)
            SmsSendQueue(
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                submit = sender::send,
                afterHandoff = { request ->
                    runCatching {
                        AndroidWritingStyleStore.get(appContext).observeConfirmedSent(request.body)
                    }
                    ChatDrafts.get(appContext).clearAfterHandoff(
                        id = request.conversationId,
                        sentText = request.body,
                    )
                },
                sendMms = { draft -> PlatformMmsSender.send(appContext, draft) },
            ).also { queue -> instance = queue }
        }
    }
}
