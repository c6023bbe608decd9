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

// Serialised, persist-first owner of the per-chat UI-options map:
// pin / mute / private-readability / time-limit are saved before their state
// is published, every write goes through the one mutex, and a load failure
// blocks writes (must not overwrite the recoverable store) until a retry
// succeeds.
class ChatOptionsRepository(
    private val storage: ChatOptionsStorage,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(ChatOptionsState())
    val state: StateFlow<ChatOptionsState> = mutable

    init {
        retryLoad()
    }

    fun retryLoad(): Job = scope.launch { mutex.withLock { loadLocked() } }

    // Caller holds the mutex.
    private fun loadLocked(): Boolean {
        if (mutable.value.ready) return true
        return try {
            mutable.value =
                ChatOptionsState(ready = true, entries = storage.read().toMap())
            true
        } catch (_: Exception) {
            // The failed state is not ready, so each later change retries the read instead of
            // writing an empty map over the store.
            mutable.value = ChatOptionsState(failed = true)
            false
        }
    }

    fun setPinned(id: String, pinned: Boolean): Deferred<Boolean> =
        change(id) { it.copy(pinned = pinned) }

    // When expectedUntil is given, the mute is only applied if the stored
    // value still equals it; otherwise the change reports failure instead of
    // silently adopting whatever is stored now.
    fun setMutedUntil(id: String, until: Long, expectedUntil: Long? = null): Deferred<Boolean> =
        change(id) {
            require(expectedUntil == null || it.mutedUntil == expectedUntil)
            it.copy(mutedUntil = until)
        }

    // Timer expiring this chat's messages on the peer's device. Only codes in
    // ChatOptions.PRIVATE_RETENTION_CODES are accepted; re-selecting the code
    // the chat already has changes nothing and still reports success.
    fun setPrivateRetention(id: String, code: String): Deferred<Boolean> =
        change(id) {
            require(code in ChatOptions.PRIVATE_RETENTION_CODES)
            it.copy(privateRetentionCode = code)
        }

    // Local wall-clock timer: exact-value compare-and-set against `expected`,
    // so options that changed since the caller read them fail the change.
    // Re-selecting the current timer changes nothing; switching to a timer
    // stamps `since`, switching to Off resets the stamp.
    fun setLocalRetention(
        id: String,
        timer: LocalMessageTimer,
        since: Long,
        expected: ChatOptions,
    ): Deferred<Boolean> =
        change(id) {
            require(it == expected)
            if (it.localRetentionMillis == timer.millis) {
                it
            } else {
                it.copy(
                    localRetentionMillis = timer.millis,
                    localRetentionSince = if (timer == LocalMessageTimer.OFF) 0L else since,
                )
            }
        }

    // Chats with a local timer are snapshotted under the mutex, then each
    // entry is re-verified against the live state immediately before acting
    // (action receives the CURRENT options), still under the mutex.
    suspend fun withLocalRetention(action: suspend (String, ChatOptions) -> Unit) {
        val candidates = mutex.withLock {
            if (!loadLocked()) return
            mutable.value.entries.filterValues { it.localRetentionMillis > 0L }.toMap()
        }
        for ((id, snapshotted) in candidates) {
            mutex.withLock {
                // A chat whose entry was removed after the snapshot is skipped.
                val current = mutable.value.entries[id] ?: return@withLock
                if (current.localRetentionMillis == snapshotted.localRetentionMillis &&
                    current.localRetentionSince == snapshotted.localRetentionSince
                ) {
                    // The action runs while holding the non-reentrant mutex, so awaiting a
                    // change() result inside it would deadlock.
                    action(id, current)
                }
            }
        }
    }

    private fun change(id: String, update: (ChatOptions) -> ChatOptions): Deferred<Boolean> =
        scope.async {
            mutex.withLock {
                // A change made before the first load finishes, or after a load failure, retries
                // the load first and fails if the load fails again.
                if (!loadLocked()) return@withLock false
                try {
                    // A blank id, or one longer than 256 characters, throws here and the change
                    // reports false. The require checks in the update lambdas fail the same way.
                    require(id.isNotBlank() && id.length <= 256)
                    val old = mutable.value.entries[id] ?: ChatOptions()
                    val new = update(old)
                    if (new != old) {
                        // The copy keeps the currently published map unchanged until the write
                        // succeeds.
                        val entries = mutable.value.entries.toMutableMap()
                        // Options equal to the defaults are removed rather than stored, so the map
                        // only holds chats that differ from the defaults.
                        if (new == ChatOptions()) entries.remove(id) else entries[id] = new
                        // The write happens before publishing. If it throws, the catch returns
                        // false and the published state keeps the old map.
                        storage.write(entries)
                        mutable.value = ChatOptionsState(ready = true, entries = entries.toMap())
                    }
                    true
                } catch (_: Exception) {
                    false
                }
            }
        }

    // The mute check and the post decision run under the same mutex that
    // serialises mute changes, so a message cannot be posted after its
    // conversation was muted.
    suspend fun withAlertsAllowed(id: String, now: () -> Long, post: () -> Unit): Boolean =
        mutex.withLock {
            if (!loadLocked()) return false
            // A chat with no entry counts as unmuted, so alerts are allowed.
            if (mutable.value.entries[id]?.isMuted(now()) != true) {
                post()
                true
            } else {
                false
            }
        }
}
