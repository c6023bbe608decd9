/*
 * Keeps the locked-chat settings in a StateFlow and applies changes to them one at a time. Every
 * load and change runs on the given scope under one Mutex, so each change sees the result of any
 * earlier load or change. A change loads the settings first if they are not ready, then writes to
 * storage, and publishes the new settings only after the write succeeds. Each change returns a
 * Deferred that is false when loading, validation or writing fails.
 */
package com.renvotro.midnightmessenger.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LockedChatsRepository(
    private val storage: LockedChatsStorage,
    private val scope: CoroutineScope
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(
        LockedChatsState(ready = false, failed = false, settings = LockedChatsSettings())
    )
    val state: StateFlow<LockedChatsState> = mutable

    init {
        // Loading starts at construction; if it fails, the state shows failed, and a later
        // retryLoad or change tries again.
        retryLoad()
    }

    fun retryLoad(): Job = scope.launch {
        mutex.withLock { loadLocked() }
    }

    // Caller must hold mutex.
    private fun loadLocked(): Boolean {
        // Once ready, storage is never read again, so later calls reuse the copy held in memory.
        if (mutable.value.ready) return true
        return try {
            mutable.value = LockedChatsState(
                ready = true,
                failed = false,
                settings = storage.read()
            )
            true
        } catch (_: Exception) {
            // A failed read publishes empty default settings with failed set to true.
            mutable.value = LockedChatsState(ready = false, failed = true)
            false
        }
    }

    fun setLocked(id: String, locked: Boolean): Deferred<Boolean> =
        change { settings ->
            require(LockedChatsCodec.validId(id))
            settings.copy(
                ids = if (locked) settings.ids + id else settings.ids - id
            )
        }

    fun setHideRow(hide: Boolean): Deferred<Boolean> =
        change { it.copy(hideRow = hide) }

    private fun change(transform: (LockedChatsSettings) -> LockedChatsSettings): Deferred<Boolean> =
        scope.async {
            mutex.withLock {
                if (!loadLocked()) return@withLock false
                try {
                    val current = mutable.value.settings
                    val next = transform(current)
                    // An unchanged result, such as locking an id that is already in the set, skips
                    // the write and still returns true.
                    if (next != current) {
                        require(next.ids.size <= 2000)
                        storage.write(next)
                        mutable.value = LockedChatsState(true, false, next)
                    }
                    true
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // The previous committed state remains authoritative.
                    false
                }
            }
        }
}
