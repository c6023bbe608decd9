/*
 * Keeps one ChatSkyBook in memory, published through the book StateFlow, and stores it encrypted
 * in the app's no-backup directory. load reads the file at most once under the mutex. update calls
 * load first, then applies a change, encrypts and atomically writes the result, and publishes it
 * only after a successful write. forget runs without the mutex and bumps a generation counter,
 * which load and update recheck under forgetLock before publishing.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Encrypted-at-rest ambient per-chat skies: binary envelope from
 * [AndroidInboxCipher], AtomicFile writes, serialized updates, a shared StateFlow.
 */
object ChatSkyStore {

    private const val FILE = "chat_skies_v1.bin"

    private val mutex = Mutex()
    @Volatile private var loaded = false
    /**
     * Set when an existing file cannot be read, decrypted or decoded; update then refuses, so the
     * file is never replaced by a book built from the empty default.
     */
    @Volatile private var unreadable = false
    @Volatile private var generation = 0
    private val forgetLock = Any()
    private val mutableBook = MutableStateFlow(ChatSkyBook())
    val book: StateFlow<ChatSkyBook> = mutableBook

    private val cipher by lazy { AndroidInboxCipher("midnight_select_chat_skies_v1") }
    private fun file(context: Context) =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE))

    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!loaded) {
                val gen = generation
                val f = file(context)
                if (f.baseFile.exists()) {
                    val book = runCatching {
                        val blob = f.readFully()
                        // Files over 256 KiB fail inside runCatching and so mark the store
                        // unreadable.
                        require(blob.size <= 256 * 1024)
                        try {
                            ChatSkyBook.decode(cipher.decrypt(blob))
                        } finally {
                            blob.fill(0)
                        }
                    }.getOrNull()
                    synchronized(forgetLock) {
                        // A forget during the read moved the generation, so the decoded book is
                        // dropped instead of restoring the forgotten data.
                        if (gen == generation) {
                            if (book != null) mutableBook.value = book else unreadable = true
                        }
                    }
                }
                // Set even after a failed read, so a bad file is not retried by later calls.
                loaded = true
            }
        }
    }

    /** Forgets the in-memory book. */
    fun forget() {
        synchronized(forgetLock) {
            generation++
            mutableBook.value = ChatSkyBook()
            unreadable = false
            // Marking loaded stops the next load from reading the old file back in; the file
            // itself stays until an update overwrites or deletes it.
            loaded = true
        }
    }

    /** @return false when the book is unreadable, the change yields null, or the
     * encrypted write fails. */
    suspend fun update(context: Context, change: (ChatSkyBook) -> ChatSkyBook?): Boolean =
        withContext(Dispatchers.IO) {
            load(context)
            mutex.withLock {
                if (unreadable) return@withLock false
                val gen = generation
                // A null from the change, such as setChat refusing a new id at the cap, ends
                // without writing.
                val next = change(mutableBook.value) ?: return@withLock false
                val written = runCatching {
                    val encrypted = cipher.encrypt(next.encode())
                    val f = file(context)
                    val output = f.startWrite()
                    try {
                        try {
                            output.write(encrypted)
                            f.finishWrite(output)
                        } catch (e: Exception) {
                            f.failWrite(output)
                            throw e
                        }
                    } finally {
                        encrypted.fill(0)
                    }
                }.isSuccess
                // If forget ran during the write, the freshly written file is deleted rather than
                // published.
                if (written) synchronized(forgetLock) { if (gen == generation) mutableBook.value = next else file(context).delete() }
                written
            }
        }
}
