/*
 * Reads the saved folders and scheduled queue into the store once, holding its mutex.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun loadChatExtras(context: Context) {
    ChatExtrasStore.mutex.withLock {
        if (ChatExtrasStore.loaded) return
        // A missing file or failed decode keeps the current value, but loaded is still set below,
        // so later calls do not retry.
        runCatching {
            ChatExtrasStore.read(context, "chat-folders.enc")?.let { ChatFolders.decode(it) }
        }.getOrNull()?.let { ChatExtrasStore.mutableFolders.value = it }
        runCatching {
            ChatExtrasStore.read(context, "scheduled-messages.enc")?.let { ScheduledQueue.decode(it) }
        }.getOrNull()?.let { ChatExtrasStore.mutableQueue.value = it }
        ChatExtrasStore.loaded = true
    }
}
