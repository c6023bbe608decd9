package com.renvotro.midnightmessenger.calling

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Call recents: the encrypted store and the one place that records a call.
 *
 * State survives process death via one AtomicFile rewrite per change.
 */
object CallRecents {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val mutable = MutableStateFlow<CallRecentsState?>(null)

    /** Null until install() reads the file. */
    val state: StateFlow<CallRecentsState?> = mutable

    private val cipher by lazy { AndroidInboxCipher("midnight_select_call_recents_v1") }
    @Volatile private var file: AtomicFile? = null

    fun install(context: Context) {
        if (file != null) return
        file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "call-recents-v1.enc"))
        scope.launch {
            mutex.withLock {
                // A missing, undecryptable or oversized file yields an empty state instead of
                // failing.
                mutable.value = CallRecentsModel.prune(runCatching { readLocked() }.getOrNull() ?: CallRecentsState(),
                    System.currentTimeMillis())
            }
        }
    }

    fun record(call: RecentCall) = change { CallRecentsModel.add(it, call) }

    // A one-shot "you can still undo this" trigger, bumped on each deletion.
    private val undoOffers = MutableStateFlow(0)
    val undoOffer: StateFlow<Int> = undoOffers
    @Volatile private var beforeDelete: CallRecentsState? = null

    /** Holds the deleted state for one undo. */
    private fun delete(update: (CallRecentsState) -> CallRecentsState) {
        // The snapshot is taken under the lock, so it is the state this deletion actually changed;
        // a later deletion replaces it, so only the latest one is undoable.
        change { beforeDelete = it; update(it) }
        // Bumped at once, before the queued change has run.
        undoOffers.value = undoOffers.value + 1
    }

    fun clear() = delete(CallRecentsModel::clear)
    fun remove(id: String) = delete { CallRecentsModel.remove(it, id) }

    fun removeWith(accountId: String?, numbers: Collection<String>) =
        delete { CallRecentsModel.removeWith(it, accountId, numbers) }

    fun undo() {
        val previous = beforeDelete ?: return
        beforeDelete = null
        // Only what the deletion took, and nothing that arrived since -- restoring the
        // whole prior state would silently un-delete any call that happened in between.
        change { now ->
            val back = previous.calls.filterNot { lost -> now.calls.any { it.id == lost.id } }
            // Restored calls may have aged past auto-delete since the deletion, hence the prune;
            // the merged list keeps only the newest 200.
            CallRecentsModel.prune(now.copy(calls = (now.calls + back)
                .sortedByDescending { it.at }.take(200)), System.currentTimeMillis())
        }
    }
    fun setAutoDelete(days: Int) = change { CallRecentsModel.setAutoDelete(it, days) }
    fun setEnabled(on: Boolean) = change { CallRecentsModel.setEnabled(it, on) }
    fun markSuggested(key: String) = change { CallRecentsModel.markSuggested(it, key) }
    fun stopSuggesting() = change { CallRecentsModel.stopSuggesting(it) }

    /** Skips the rewrite (and with it an AtomicFile rename) when there is nothing to clear. */
    fun markSeen(now: Long = System.currentTimeMillis()) {
        // A lock-free shortcut on the cached state; null (not loaded yet) goes on, and the count
        // is checked again under the lock.
        if (mutable.value?.let(CallRecentsModel::missedSinceSeen) == 0) return
        change { if (CallRecentsModel.missedSinceSeen(it) == 0) it
            else CallRecentsModel.markSeen(it, now) }
    }

    private fun change(update: (CallRecentsState) -> CallRecentsState) {
        scope.launch {
            mutex.withLock {
                // Until install's read has landed, fall back to the file, then to an empty state.
                val current = mutable.value ?: runCatching { readLocked() }.getOrNull() ?: CallRecentsState()
                val next = CallRecentsModel.prune(update(current), System.currentTimeMillis())
                mutable.value = next
                // A failed write keeps the change in memory; the next mutation rewrites the
                // whole state.
                runCatching { writeLocked(next) }
            }
        }
    }

    private fun readLocked(): CallRecentsState? {
        val f = file ?: return null
        // AtomicFile may leave only its ".bak" after an interrupted write, and readFully restores
        // from it, so either file counts as existing.
        if (!f.baseFile.exists() && !File(f.baseFile.path + ".bak").exists()) return null
        // The cap guards the decrypt allocation.
        return CallRecentsModel.decode(cipher.decrypt(f.readFully().also { require(it.size in 1..4_194_304) }))
    }

    private fun writeLocked(state: CallRecentsState) {
        val f = file ?: return
        val blob = cipher.encrypt(CallRecentsModel.encode(state))
        try {
            val stream: FileOutputStream = f.startWrite()
            try { stream.write(blob); f.finishWrite(stream) } catch (e: Exception) { f.failWrite(stream); throw e }
        } finally { blob.fill(0) }
    }
}
