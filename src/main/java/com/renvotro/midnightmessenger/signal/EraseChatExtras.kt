/*
 * Cancels both send workers, deletes the saved folders, queue and media, then resets the in-memory
 * state to empty values.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun eraseChatExtras(context: Context) {
    ScheduledSendWorker.schedule(context, null)
    BackOnlineSendWorker.schedule(context, false)
    // The deletes run under the store's mutex so a load or queue update cannot interleave, and
    // each delete is wrapped on its own so one failure doesn't stop the others.
    ChatExtrasStore.mutex.withLock {
        runCatching { ChatExtrasStore.file(context, "chat-folders.enc").delete() }
        runCatching { ChatExtrasStore.file(context, "scheduled-messages.enc").delete() }
        runCatching { ChatExtrasStore.mediaDir(context).deleteRecursively() }
        ChatExtrasStore.mutableFolders.value = ChatFolders()
        ChatExtrasStore.mutableQueue.value = ScheduledQueue()
        // Marking the store loaded makes later loadChatExtras calls return early, so the empty
        // state stays instead of being read back from disk.
        ChatExtrasStore.loaded = true
    }
}
