/*
 * Keeps an in-memory map of private chat links that mirrors storage, with a mutex so loads and
 * changes run one at a time on the given scope. Loading starts at construction, and until it
 * succeeds every change returns false. A change is compare-and-set: it applies only if the current
 * entry for the id equals expected. The state flow is updated only after the storage write
 * succeeds.
 */
package com.renvotro.midnightmessenger.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PrivateChatLinksRepository(
    private val storage: PrivateChatLinksStorage,
    private val scope: CoroutineScope
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(PrivateChatLinksState())

    val state: StateFlow<PrivateChatLinksState> = mutable

    init {
        retryLoad()
    }

    /**
     * Does nothing once a load has succeeded; a failed load sets failed, leaves entries empty and
     * can be retried by calling this again.
     */
    fun retryLoad(): Job =
        scope.launch {
            mutex.withLock {
                if (mutable.value.ready) return@withLock
                mutable.value = try {
                    val entries = storage.read().toMap()
                    // Encoding only checks that the loaded entries are valid; the result is not kept.
                    PrivateChatLinksCodec.encode(entries)
                    PrivateChatLinksState(
                        ready = true,
                        failed = false,
                        entries = entries
                    )
                } catch (_: Exception) {
                    PrivateChatLinksState(ready = false, failed = true)
                }
            }
        }

    /**
     * A null expected matches only when the id has no entry; a null replacement removes the entry.
     */
    fun change(
        id: String,
        expected: PrivateChatLink?,
        replacement: PrivateChatLink?
    ): Deferred<Boolean> =
        scope.async {
            mutex.withLock {
                // An invalid id throws here, outside the try, so awaiting the result rethrows
                // rather than giving false.
                require(PrivateChatLinksCodec.validConversation(id))
                val current = mutable.value
                if (!current.ready || current.entries[id] != expected) false
                else {
                    // Works on a copy so a failed encode or write leaves the published state
                    // untouched.
                    val next = current.entries.toMutableMap()
                    if (replacement == null) next.remove(id) else next[id] = replacement
                    try {
                        // Encoding only checks that the new entries are valid before they are stored.
                        PrivateChatLinksCodec.encode(next)
                        storage.write(next)
                        mutable.value = current.copy(
                            entries = next.toMap()
                        )
                        true
                    } catch (_: Exception) { false }
                }
            }
        }
}
