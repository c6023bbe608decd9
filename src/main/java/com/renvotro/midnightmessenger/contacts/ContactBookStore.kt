/*
 * Keeps one encrypted contact-book snapshot on disk and runs every read, write, update and clear
 * under a mutex shared by all instances. Writes encode, encrypt and atomically replace the file.
 * Successful reads and writes then push favourite account ids to quiet hours, and writes and
 * clears also request a widget refresh. update holds the lock across read, change and write, so no
 * other store call can interleave.
 */
package com.renvotro.midnightmessenger.contacts

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.notifications.AndroidQuietHours
import com.renvotro.midnightmessenger.widgets.HomeWidgets
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Android persistence for [ContactBook]: the codec snapshot, encrypted with [AndroidInboxCipher], kept in
// an [AtomicFile] and guarded by one process-wide mutex.
class ContactBookStore(
    private val file: AtomicFile,
    private val cipher: AndroidInboxCipher,
    private val appContext: Context? = null,
) {

    /**
     * Skipped without a context, and sync failures are swallowed so persistence still succeeds; a
     * null book syncs an empty list.
     */
    private fun syncFavourites(book: ContactBookSnapshot?) {
        val ctx = appContext ?: return
        runCatching {
            AndroidQuietHours.syncFavourites(
                ctx,
                ContactBook.favouriteAccountIds(book?.contacts ?: emptyList()),
            )
        }
    }

    constructor(context: Context) : this(
        AtomicFile(File(context.applicationContext.noBackupFilesDir, "contact-book-v1.enc")),
        AndroidInboxCipher("midnight_select_contact_book_v1"),
        context.applicationContext,
    )

    suspend fun read(): ContactBookSnapshot? = withContext(Dispatchers.IO) {
        mutex.withLock { readLocked() }
    }

    suspend fun write(snapshot: ContactBookSnapshot) = withContext(Dispatchers.IO) {
        mutex.withLock { writeLocked(snapshot) }
    }

    /**
     * change runs while the non-reentrant mutex is held, so calling this store from inside it
     * would suspend forever.
     */
    suspend fun update(change: (ContactBookSnapshot) -> ContactBookSnapshot): ContactBookSnapshot =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // A missing copy is treated as an empty book.
                val updated = change(readLocked() ?: ContactBookSnapshot(emptyList(), 0L, false))
                writeLocked(updated)
                updated
            }
        }

    private fun readLocked(): ContactBookSnapshot? {
        // AtomicFile can leave only the .bak backup after an interrupted write, so either file
        // counts as a stored copy.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        val encoded = file.readFully()
        // Empty files and files over 64 MiB fail here, before decryption.
        require(encoded.size in 1..MAX_FILE) { "Invalid contact copy" }
        val plain = cipher.decrypt(encoded)
        return ContactBook.decode(plain).also { syncFavourites(it) }
    }

    private fun writeLocked(snapshot: ContactBookSnapshot) {
        val encoded = cipher.encrypt(ContactBook.encode(snapshot)) // throws -> caller keeps last copy
        try {
            val stream = file.startWrite()
            try {
                stream.write(encoded)
                file.finishWrite(stream)
            } catch (e: Exception) {
                file.failWrite(stream)
                throw e
            }
        } finally {
            // Zeroed whether the write succeeded or failed.
            encoded.fill(0)
        }
        HomeWidgets.requestRefresh(null)
        syncFavourites(snapshot)
    }

    // Deletes the stored contact copy under the lock, then refreshes widgets and favourites.
    suspend fun clear() {
        withContext(Dispatchers.IO) {
            mutex.withLock { file.delete() }
            // Runs after the lock is released.
            HomeWidgets.requestRefresh(null)
            syncFavourites(null)
        }
    }

    companion object {
        private const val MAX_FILE = 64 * 1024 * 1024
        /**
         * Held in the companion, so separate instances still exclude one another.
         */
        private val mutex = Mutex()
    }
}
