package com.renvotro.midnightmessenger.signal

import android.content.Context

import kotlinx.coroutines.sync.withLock

/// Mutates the scheduled queue with a transform serialized by the store mutex, then rearms
/// work only after a successful write.
suspend fun updateScheduledQueue(context: Context, change: (ScheduledQueue) -> ScheduledQueue?): Boolean {
    ChatExtrasStore.load(context)
    val written = ChatExtrasStore.mutex.withLock {
        // A null transform result returns false, leaving the queue and workers untouched.
        val next = change(ChatExtrasStore.mutableQueue.value) ?: return false
        val ok = runCatching { ChatExtrasStore.write(context, "scheduled-messages.enc", next.encode()) }.isSuccess
        if (ok) ChatExtrasStore.mutableQueue.value = next
        ok
    }
    if (!written) return false
    // Workers are rearmed only after a successful write. The queue is read again after the mutex
    // is released, so it may include a later update.
    ScheduledSendWorker.schedule(context, ChatExtrasStore.mutableQueue.value.nextAt())
    BackOnlineSendWorker.schedule(context, ChatExtrasStore.mutableQueue.value.waitingForConnection().isNotEmpty())
    return true
}
