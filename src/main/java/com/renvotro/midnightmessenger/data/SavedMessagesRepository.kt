/*
 * Keeps an in-memory library of saved message references with their timestamps and optional
 * details, mirrors it to storage and publishes it through a StateFlow. Every public operation runs
 * in the given scope under one mutex. It first calls loadLocked, so a library that failed to read
 * is tried again, then validates, writes to storage and only then replaces the state. Operations
 * return Deferred results instead of throwing, and storage or validation errors become FAILED or
 * null. The library is capped at 500 entries.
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

class SavedMessagesRepository(
    private val storage: SavedMessagesStorage,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Serializes loads and writes, so each operation sees and replaces the state left by the
     * previous one.
     */
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(SavedMessagesState())
    val state: StateFlow<SavedMessagesState> = mutable
    /**
     * Loading starts at construction; after a failed state appears, callers can call retryLoad
     * again.
     */
    init { retryLoad() }

    fun retryLoad(): Job = scope.launch { mutex.withLock { loadLocked() } }
    private fun loadLocked(): Boolean {
        // Once ready, storage is not read again; a failed load leaves ready false, so the next
        // operation tries again.
        if (mutable.value.ready) return true
        // Cancellation is rethrown rather than recorded as a failed load; any other error
        // publishes failed = true.
        return try {
            val library = storage.readLibrary().also(SavedLibraryCodec::validate)
            mutable.value = SavedMessagesState(ready = true, entries = library.entries.toMap(), details = library.details.toMap()); true
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { mutable.value = SavedMessagesState(ready = false, failed = true); false }
    }

    fun setSaved(ref: SavedMessageRef, saved: Boolean): Deferred<SavedChange> = scope.async { mutex.withLock {
        if (!loadLocked()) return@withLock SavedChange.FAILED
        val entries = mutable.value.entries.toMutableMap()
        when {
        // Saving an already-saved ref or removing an absent one succeeds without a write, so the
        // existing timestamp is kept.
        saved && ref in entries -> SavedChange.SAVED
        !saved && ref !in entries -> SavedChange.REMOVED
        // Only new saves hit the cap: with 500 entries a new ref gets LIMIT, while removals still
        // go ahead.
        saved && entries.size >= 500 -> SavedChange.LIMIT
        else -> {
        try {
            // A negative clock value fails require and ends as FAILED.
            if (saved) entries[ref] = clock().also { require(it >= 0L) } else entries.remove(ref)
        // Details of a removed ref are dropped, so no details remain for a ref that is no longer
        // saved.
        val details = mutable.value.details.filterKeys { it in entries }
            writeLocked(SavedLibrary(entries, details)); if (saved) SavedChange.SAVED else SavedChange.REMOVED
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { SavedChange.FAILED }
        }
        }
    } }

    private fun writeLocked(value: SavedLibrary) {
        // Validation runs before the storage write, and the state changes only after the write
        // returns, so a failure leaves both unchanged.
        SavedLibraryCodec.validate(value)
        storage.writeLibrary(value)
        mutable.value = SavedMessagesState(ready = true, entries = value.entries.toMap(), details = value.details.toMap())
    }

    fun edit(
        ref: SavedMessageRef,
        details: SavedDetails,
        expected: SavedMessagesState? = null,
    ): Deferred<SavedEdit> = scope.async { mutex.withLock {
        if (!loadLocked()) return@withLock SavedEdit.FAILED
        if (ref !in mutable.value.entries) return@withLock SavedEdit.MISSING
        // The caller's snapshot must be the current state instance, otherwise something changed in between.
        if (expected != null && expected !== mutable.value) return@withLock SavedEdit.CONFLICT
        // A ref with no details entry counts as having default details, so setting defaults on it
        // reports UPDATED without a write.
        if (details == (mutable.value.details[ref] ?: SavedDetails())) return@withLock SavedEdit.UPDATED
        try {
            val next = mutable.value.details.toMutableMap().apply {
                // Default details are removed rather than stored.
                if (details == SavedDetails()) remove(ref) else put(ref, details)
            }
            writeLocked(SavedLibrary(mutable.value.entries, next)); SavedEdit.UPDATED
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { SavedEdit.FAILED }
    } }

    fun removeBatch(
        references: Set<SavedMessageRef>,
    ): Deferred<SavedRemoval?> {
        // The set is copied before the coroutine starts.
        val normalized = references.toSet()
        return scope.async { mutex.withLock {
        // Null covers a failed load, more than 500 refs and a failed write.
        if (!loadLocked() || normalized.size > 500) return@withLock null
    val value = mutable.value
        val removed = SavedLibrary(
            value.entries.filterKeys { it in normalized },
            value.details.filterKeys { it in normalized },
        )
        try {
            if (removed.entries.isNotEmpty()) {
                val entries = value.entries.filterKeys { it !in normalized }
                val details = value.details.filterKeys { it !in normalized }
                writeLocked(SavedLibrary(entries, details))
            }
            // The removal holds only refs that were saved, with their details, and is returned
            // even when empty so it can be passed to restore.
            SavedRemoval(removed)
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { null }
    } }
    }

    fun moveBatch(
        references: Set<SavedMessageRef>,
        collection: SavedCollection,
        expected: SavedMessagesState? = null,
    ): Deferred<SavedEdit> {
        val normalized = references.toSet()
        return scope.async { mutex.withLock {
        if (!loadLocked() || normalized.size > 500) return@withLock SavedEdit.FAILED
        val targets = normalized.filter { it in mutable.value.entries }
        // Without a snapshot, unsaved refs are skipped; with one, any unsaved ref makes the whole
        // move MISSING, and this is checked before CONFLICT.
        if (targets.isEmpty() || expected != null && targets.size != normalized.size) return@withLock SavedEdit.MISSING
        if (expected != null && expected !== mutable.value) return@withLock SavedEdit.CONFLICT
        if (targets.all { ref -> (mutable.value.details[ref] ?: SavedDetails()).collection == collection }) {
            return@withLock SavedEdit.UPDATED
        }
        try {
            val next = mutable.value.details.toMutableMap()
            targets.forEach { ref ->
                val current = next[ref] ?: SavedDetails()
                // If the changed details equal the defaults, the ref's details entry is removed
                // instead of stored.
                current.copy(collection = collection).also { updated ->
                    if (updated == SavedDetails()) next.remove(ref) else next[ref] = updated
                }
            }
            writeLocked(SavedLibrary(mutable.value.entries, next)); SavedEdit.UPDATED
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { SavedEdit.FAILED }
    } }
    }

    fun restore(removal: SavedRemoval): Deferred<SavedChange> = scope.async { mutex.withLock {
        if (loadLocked().not()) return@withLock SavedChange.FAILED
        try {
            SavedLibraryCodec.validate(removal.removed)
        val value = mutable.value
        // Refs saved again in the meantime keep their current timestamp and details; only absent
        // ones come back. Example: 498 saved plus 3 renewed makes 501, which gives LIMIT with
        // nothing written.
        val renewed = removal.removed.entries.filterKeys { it !in value.entries }
            if (value.entries.size + renewed.size > 500) return@withLock SavedChange.LIMIT
            if (renewed.isNotEmpty()) {
                val entries = value.entries + renewed
                val details = value.details + removal.removed.details.filterKeys { it in renewed }
                writeLocked(SavedLibrary(entries, details))
            }
            // SAVED is reported even when every ref was already present and nothing was written.
            SavedChange.SAVED
        } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { SavedChange.FAILED }
    } }
}
