/*
 * Keeps text drafts in memory, one state flow per id, and mirrors them to storage. state() creates
 * the flow and loads the stored text in the background. update and updateReviewed change the text
 * at once, bump the revision and schedule a debounced write, while flush and saveNow write sooner.
 * Storage access runs under one mutex, and edits synchronize on the flow, so a write marks a draft
 * saved only if its revision didn't move meanwhile. discard, undo and clearAfterHandoff write
 * storage first and apply only if the caller's snapshot still matches, and every state change
 * reports an empty, present or unavailable flag to the presence index.
 */
package com.renvotro.midnightmessenger.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

open class TextDraftRepository(
    private val storage: TextDraftStorage,
    private val scope: CoroutineScope,
    private val debounceMillis: Long = 300,
) {
    /**
     * For a loaded draft the flag comes from memory; otherwise the stored text is read directly
     * under the same mutex as loads and writes, without creating a state flow.
     */
    val presence = DraftPresenceIndex { id ->
        io.withLock {
            states[id]?.value?.takeIf { it.loaded }?.let(::flag)
                ?: if (readText(id).isEmpty()) DraftPresence.EMPTY else DraftPresence.PRESENT
        }
    }

    private fun validateId(id: String): Unit = require(id.isNotBlank() && id.length <= 256)

    private fun readText(id: String): String {
        validateId(id)
        // A missing stored value reads as empty; text over MAX_TEXT throws, which loadLocked turns
        // into an error state.
        return storage.read(id).orEmpty().also { require(it.length <= MAX_TEXT) }
    }

    /**
     * An error outranks the text, so a failed load or save shows as unavailable even when text is
     * present.
     */
    private fun flag(state: TextDraftState): DraftPresence = when {
        state.error != null -> DraftPresence.UNAVAILABLE
        state.text.isEmpty() -> DraftPresence.EMPTY
        else -> DraftPresence.PRESENT
    }

    private fun report(id: String, flow: MutableStateFlow<TextDraftState>): Unit =
        presence.report(id, flag(flow.value))

    companion object {
        const val MAX_TEXT = 10_000
    }

    /**
     * Serializes every storage access: loads, persists, replacements and presence lookups.
     */
    private val io = Mutex()
    /**
     * Filled only by state(); update, snapshot and the save methods ignore ids that were never
     * opened.
     */
    private val states = ConcurrentHashMap<String, MutableStateFlow<TextDraftState>>()
    /**
     * Holds at most one pending write job per id, replaced by each schedule call.
     */
    private val writes = ConcurrentHashMap<String, Job>()

    fun state(id: String): StateFlow<TextDraftState> {
        validateId(id)
        return states.computeIfAbsent(id) {
            val flow = MutableStateFlow(TextDraftState())
            // Loading needs the mutex, so it runs asynchronously and the caller first sees the
            // default state.
            scope.launch { io.withLock { flow.loadLocked(id) } }
            flow
        }
    }

    /**
     * Caller must hold io. Does nothing once loaded, so repeated calls from schedule or saveNow
     * are harmless.
     */
    private fun MutableStateFlow<TextDraftState>.loadLocked(id: String) {
        if (value.loaded) return
        value = try {
            TextDraftState(text = readText(id), loaded = true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The text is not taken from storage here, and because error is set, presence reports
            // this draft as unavailable.
            TextDraftState(
                error = "Your saved draft couldn't be opened. Try again.",
            )
        }
        report(id, this)
    }

    fun snapshot(id: String): TextDraftSnapshot? {
        val flow = states[id] ?: return null
        val state = flow.value
        // Returns null until the load succeeds; the revision here is what updateReviewed and
        // replaceLocked later compare against.
        return if (state.loaded) TextDraftSnapshot(id, state.text, state.revision) else null
    }

    /**
     * Silently ignores unopened or unloaded drafts, text over MAX_TEXT and unchanged text;
     * otherwise bumps the revision, for example 3 to 4, and clears saved.
     */
    fun update(id: String, text: String) {
        val flow = states[id] ?: return
        // Locking the flow keeps this read-modify-write atomic against persistLocked and
        // replaceLocked checking the revision.
        synchronized(flow) {
            val current = flow.value
            if (!current.loaded || text.length > MAX_TEXT || text == current.text) return
            flow.value = current.copy(
                text = text,
                saved = false,
                error = null,
                revision = current.revision + 1,
            )
            report(id, flow)
        }
        // Scheduled outside the lock, and each call restarts the debounce, so edits at 0 and 200
        // ms with a 300 ms debounce give one write at about 500 ms.
        schedule(id, debounceMillis)
    }

    /**
     * Compare-and-set edit: applies only if revision and text still equal the snapshot; identical
     * text counts as applied without scheduling a write.
     */
    fun updateReviewed(expected: TextDraftSnapshot, text: String): DraftChange {
        val flow = states[expected.id] ?: return DraftChange.UNAVAILABLE
        synchronized(flow) {
            val current = flow.value
            if (!current.loaded) return DraftChange.UNAVAILABLE
            if (
                current.revision != expected.revision ||
                current.text != expected.text
            ) {
                return DraftChange.CHANGED
            }
            if (text.length > MAX_TEXT) return DraftChange.FAILED
            if (text == current.text) return DraftChange.APPLIED
            flow.value = current.copy(
                text = text,
                saved = false,
                error = null,
                revision = current.revision + 1,
            )
            report(expected.id, flow)
        }
        schedule(expected.id, debounceMillis)
        return DraftChange.APPLIED
    }

    /**
     * Locking writes makes cancelling the old job and registering the new one atomic; cancelling
     * only stops a job still in its delay, since the write part is non-cancellable.
     */
    private fun schedule(id: String, delayMillis: Long): Boolean = synchronized(writes) {
        writes.remove(id)?.cancel()
        // Lazy start puts the job in writes, with its completion handler attached, before it can
        // run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            if (delayMillis > 0) delay(delayMillis)
            withContext(NonCancellable) {
                io.withLock {
                    val flow = states[id] ?: return@withLock
                    // An unloaded draft gets loaded instead of written.
                    if (!flow.value.loaded) flow.loadLocked(id) else flow.persistLocked(id)
                }
            }
        }
        writes[id] = job
        // Two-argument remove drops the entry only if it is still this job, so a newer job's entry
        // survives.
        job.invokeOnCompletion { writes.remove(id, job) }
        job.start()
    }

    /**
     * Zero delay replaces any pending debounced write with an immediate one.
     */
    fun flush(id: String) {
        schedule(id, 0L)
    }

    /**
     * Resolves true only if storage now holds the current revision; false for unopened ids or a
     * failed load or write.
     */
    fun saveNow(id: String): Deferred<Boolean> = scope.async {
        io.withLock {
            val flow = states[id] ?: return@withLock false
            if (!flow.value.loaded) flow.loadLocked(id)
            flow.persistLocked(id)
        }
    }

    private fun MutableStateFlow<TextDraftState>.persistLocked(id: String): Boolean {
        // Captured before writing so the written revision can be compared afterwards.
        val snapshot = value
        if (!snapshot.loaded) return false
        if (snapshot.saved) return true
        try {
            storage.write(id, snapshot.text)
            synchronized(this) {
                // If an edit arrived during the write, for example revision 5 written while it
                // became 6, saved stays false and that edit's own scheduled write covers it.
                if (value.revision == snapshot.revision) {
                    value = value.copy(saved = true, error = null)
                }
                report(id, this)
            }
            return value.saved
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The error is shown only if no newer edit replaced the text that failed to write.
            synchronized(this) {
                if (value.revision == snapshot.revision) {
                    value = value.copy(error = "Draft isn't saved yet. Tap Retry.")
                }
                report(id, this)
            }
            return false
        }
    }

    /**
     * On success the undo token expects empty text at revision plus one, exactly what
     * replaceLocked produces, and carries the text to restore.
     */
    fun discard(reviewed: TextDraftSnapshot): Deferred<DraftChangeResult> = scope.async {
        io.withLock {
            val change = replaceLocked(reviewed, "")
            if (change == DraftChange.APPLIED) {
                DraftChangeResult(
                    change,
                    DraftUndo(
                        TextDraftSnapshot(reviewed.id, "", reviewed.revision + 1),
                        reviewed.text,
                    ),
                )
            } else {
                DraftChangeResult(change)
            }
        }
    }

    /**
     * Restores only if the draft is still exactly as discard left it; any edit since yields
     * CHANGED.
     */
    fun undo(token: DraftUndo): Deferred<DraftChangeResult> = scope.async {
        io.withLock { DraftChangeResult(replaceLocked(token.expected, token.text)) }
    }

    /**
     * Caller must hold io. Storage is written first, so a failed write returns FAILED and leaves
     * memory untouched.
     */
    private fun replaceLocked(expected: TextDraftSnapshot, text: String): DraftChange {
        if (text.length > MAX_TEXT) return DraftChange.FAILED
        val flow = states[expected.id] ?: return DraftChange.UNAVAILABLE
        val current = flow.value
        if (
            !current.loaded ||
            current.revision != expected.revision ||
            current.text != expected.text
        ) {
            // A mismatch on a loaded draft is CHANGED; an unloaded one is UNAVAILABLE.
            return if (current.loaded) DraftChange.CHANGED else DraftChange.UNAVAILABLE
        }
        try {
            storage.write(expected.id, text)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return DraftChange.FAILED
        }
        synchronized(flow) {
            val latest = flow.value
            // update and updateReviewed don't take io, so an edit may land during the write;
            // copying current is valid only while the revision is unchanged.
            if (latest.revision == expected.revision) {
                flow.value = current.copy(
                    text = text,
                    saved = true,
                    error = null,
                    revision = current.revision + 1,
                )
                report(expected.id, flow)
                return DraftChange.APPLIED
            }
        }
        // The draft was edited while the storage was being rewritten; store the newer text again.
        flow.persistLocked(expected.id)
        return DraftChange.CHANGED
    }

    /**
     * Runs non-cancellable so a started clear finishes; it clears only if the loaded draft still
     * equals the sent text, so text typed after sending is kept.
     */
    suspend fun clearAfterHandoff(id: String, sentText: String): Boolean = withContext(NonCancellable) {
        io.withLock {
            val current = snapshot(id)
            current?.takeIf { it.text == sentText }?.let {
                replaceLocked(it, "") == DraftChange.APPLIED
            } ?: false
        }
    }
}
