/*
 * Stores the approved recipient list encrypted in one file and hands it out as a revisioned book.
 * Reads and saves run on the IO dispatcher under a mutex shared by all instances. A save only
 * writes when the caller's book still equals the stored one, then bumps the revision, encrypts
 * JSON and writes atomically.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class ApprovedRecipients(
    context: Context,
    private val file: AtomicFile =
        AtomicFile(context.noBackupFilesDir.resolve("approved-recipients-v1.enc")),
    private val cipher: AndroidInboxCipher =
        AndroidInboxCipher("midnight_select_recipients_v1"),
) {
    suspend fun read(): RecipientBook = withContext(Dispatchers.IO) {
        mutex.withLock { readLocked() }
    }

    suspend fun save(
        reviewed: RecipientBook,
        people: List<ApprovedRecipient>,
    ): RecipientBook = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Rejects a save based on a stale read with IllegalStateException before anything is
            // written.
            check(readLocked() == reviewed) { "Recipient list changed" }
            // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE
            // (revision 4 saves as 5), and the book is validated before anything is encrypted or
            // written.
            val book = RecipientBook(
                revision = Math.addExact(reviewed.revision, 1L),
                people = people.toList(),
            ).also(RecipientRules::validate)
            val value = JSONArray().apply {
                book.people.forEach { item ->
                    put(
                        JSONObject()
                            .put("id", item.id)
                            .put("name", item.name)
                            .put("group", item.group)
                            .put("asset", item.asset)
                            .put("address", item.address),
                    )
                }
            }
            val bytes = cipher.encrypt(
                JSONObject()
                    .put("version", 1)
                    .put("revision", book.revision)
                    .put("people", value)
                    .toString(),
            )
            // On a write error, failWrite discards the partial output so the previous file stays
            // in place, and the error is rethrown.
            try {
                val stream = file.startWrite()
                try {
                    stream.write(bytes)
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    file.failWrite(stream)
                    throw error
                }
            } finally {
                // The encrypted bytes are zeroed whether the write succeeded or threw.
                bytes.fill(0)
            }
            book
        }
    }

    /**
     * Caller must hold the mutex. Returns an empty RecipientBook when no file exists yet.
     * Otherwise it throws on a version other than 1, more than 40 people, a missing key or a book
     * that RecipientRules rejects.
     */
    private fun readLocked(): RecipientBook {
        val backup = File("${file.baseFile.path}.bak")
        // The .bak file counts as present because AtomicFile.openRead restores from it when the
        // base file is gone.
        if (!file.baseFile.exists() && !backup.exists()) return RecipientBook()
        val bytes = file.openRead().use(::readBytesBounded)
        return try {
            val payload = JSONObject(cipher.decrypt(bytes))
            check(payload.getInt("version") == 1)
            val source = payload.getJSONArray("people")
            check(source.length() <= 40)
            val book = RecipientBook(
                revision = payload.getLong("revision"),
                people = List(source.length()) { index ->
                    val item = source.getJSONObject(index)
                    ApprovedRecipient(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        group = item.getString("group"),
                        asset = item.getString("asset"),
                        address = item.getString("address"),
                    )
                },
            )
            RecipientRules.validate(book)
            book
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Reads in 4096-byte chunks and throws IllegalStateException once the total would pass
     * MAX_BYTES, so a 65536-byte file passes and one more byte fails.
     */
    private fun readBytesBounded(stream: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = stream.read(buffer)
            if (count < 0) break
            check(output.size() + count <= MAX_BYTES)
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    companion object {
        // Shared by all instances so reads and writes of the file never overlap.
        private val mutex = Mutex()

        private const val MAX_BYTES = 64 * 1024
    }
}
