/*
 * Loads the store, then applies the transform under its mutex, publishing new folders only after
 * the file write succeeds.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import kotlinx.coroutines.sync.withLock

/// Mutates chat folders with a transform serialized by the store mutex.
suspend fun updateChatFolders(context: Context, change: (ChatFolders) -> ChatFolders?): Boolean {
    ChatExtrasStore.load(context)
    return ChatExtrasStore.mutex.withLock {
        // A null transform result returns false without writing; withLock still releases the
        // mutex.
        val next = change(ChatExtrasStore.mutableFolders.value) ?: return false
        val written = runCatching { ChatExtrasStore.write(context, "chat-folders.enc", next.encode()) }.isSuccess
        if (written) ChatExtrasStore.mutableFolders.value = next
        written
    }
}
