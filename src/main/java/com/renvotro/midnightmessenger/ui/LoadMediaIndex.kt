/*
 * Builds a MessageMediaIndex over one thread's message window, giving the indexer a check that
 * throws CancellationException once the calling coroutine is cancelled.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMessage

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun loadMediaIndex(
    threadId: Long,
    window: List<DisplayMessage>,
): MessageMediaIndex {
    // The context is captured here because the check lambda is not a suspend function and cannot
    // look it up itself.
    val coroutineContext = currentCoroutineContext()
    return MessageMediaCollection.index(threadId, window) { coroutineContext.ensureActive() }
}
