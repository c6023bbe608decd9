package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The keepsake book: a single encrypted blob in no-backup storage with an
 * in-memory mirror for the UI.
 *
 * load() fills the mirror when the blob reads cleanly; when it does not, the
 * store refuses to write, because persisting the mirror over data that was
 * merely unreadable would destroy it.
 */
object KeepsakeStore {
    private const val FILE = "keepsakes_v1.bin"

    /** An encrypted book is tiny next to this; past it, refuse to read it. */
    private const val MAX_BYTES = 8 * 1024 * 1024

    private val cipher by lazy { AndroidInboxCipher("midnight_select_keepsakes_v1") }
    private val mutex = Mutex()
    private val mutableBook = MutableStateFlow<List<Keepsake>>(emptyList())

    /** Snapshot of the book. */
    val book: StateFlow<List<Keepsake>> = mutableBook

    // loaded = load() has run (or the book was wiped); unreadable = the blob
    // was there but could not be read: it is never overwritten.
    @Volatile private var loaded = false

    @Volatile private var unreadable = false

    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE))

    /** Fill the mirror from disk once. Idempotent. */
    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (loaded) return@withLock
            val f = file(context)
            // A missing file is an empty book, not an unreadable one.
            if (f.baseFile.exists()) {
                runCatching {
                    val bytes = f.readFully()
                    // An oversized blob throws here and, like a decrypt or decode failure, marks
                    // the book unreadable.
                    require(bytes.size <= MAX_BYTES)
                    val decoded = try {
                        Keepsakes.decode(cipher.decrypt(bytes))
                    } finally {
                        bytes.fill(0)
                    }
                    decoded
                }
                    .onSuccess { mutableBook.value = it }
                    // Present but unreadable: mark it so it is never overwritten.
                    .onFailure { unreadable = true }
            }
            loaded = true
        }
    }

    /** Wipe: the book empties and may later be written again. */
    fun forget() {
        mutableBook.value = emptyList()
        unreadable = false
        // Marking loaded stops a later load() from refilling the mirror from the old file; the
        // next write replaces that file.
        loaded = true
    }

    /**
     * Keep a message; returns how [Keepsakes.add] placed it, or null if the
     * book is unreadable or the entry should have been kept but the write
     * failed.
     */
    suspend fun keep(context: Context, entry: Keepsake): Keepsakes.Added? {
        var added: Keepsakes.Added? = null
        val saved = update(context) { book ->
            val (result, updated) = Keepsakes.add(book, entry)
            added = result
            // Only a KEPT result writes; any other outcome returns null, so update() aborts and
            // leaves the file untouched.
            if (result == Keepsakes.Added.KEPT) updated else null
        }
        // An aborted update also reports false, so only a failed write of a KEPT entry becomes
        // null.
        if (!saved && added == Keepsakes.Added.KEPT) return null
        return added
    }

    /** Remove one kept message; false if the book is unreadable or the write fails. */
    suspend fun remove(context: Context, key: String): Boolean =
        update(context) { book -> book.filterNot { it.key == key } }

    /**
     * Shared read-modify-write. [change] returns null to abort without
     * writing anything.
     */
    private suspend fun update(context: Context, change: (List<Keepsake>) -> List<Keepsake>?): Boolean =
        withContext(Dispatchers.IO) {
            // Called before taking the lock: load() takes the same Mutex, which is not reentrant,
            // so calling it inside withLock would suspend forever.
            load(context)
            mutex.withLock {
                if (unreadable) return@withLock false // never overwrite an unreadable book
                val updated = change(mutableBook.value) ?: return@withLock false
                runCatching {
                    val bytes = cipher.encrypt(Keepsakes.encode(updated))
                    val f = file(context)
                    val stream = f.startWrite()
                    try {
                        try {
                            stream.write(bytes)
                            f.finishWrite(stream)
                        } catch (e: Exception) {
                            // failWrite discards the partial new file, leaving the previous book
                            // as it was.
                            f.failWrite(stream)
                            throw e
                        }
                    } finally {
                        bytes.fill(0)
                    }
                }.onSuccess {
                    // The mirror changes only after finishWrite succeeded, so it never holds an
                    // entry that failed to reach disk.
                    mutableBook.value = updated
                }.isSuccess
            }
        }
}
