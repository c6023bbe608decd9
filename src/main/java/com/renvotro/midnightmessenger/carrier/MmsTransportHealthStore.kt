/*
 * Keeps per-stage MMS transport counters, indexed by MmsTransportEvent ordinal, in one encrypted
 * AtomicFile. record decrypts the whole file, bumps one count and rewrites it, while summary only
 * reads it. The lock lives in the companion object, so it serializes these cycles across every
 * instance in the process.
 */
package com.renvotro.midnightmessenger.carrier

import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.InboxFieldCipher
import java.io.File

class MmsTransportHealthStore(
    private val file: AtomicFile,
    private val cipher: InboxFieldCipher
) {
    fun record(event: MmsTransportEvent) = synchronized(lock) {
        val values = read()
        // Counts saturate at LIMIT, so read's range check never rejects a value this store wrote.
        values[event.ordinal] = (values[event.ordinal] + 1).coerceAtMost(LIMIT)
        val encrypted = cipher.encrypt("1," + values.joinToString(","))
        try {
            val out = file.startWrite()
            try {
                out.write(encrypted)
                file.finishWrite(out)
            } catch (expected: Exception) {
                file.failWrite(out)
                throw expected
            }
        } finally {
            // Wipes the ciphertext buffer whether the write succeeded or threw.
            encrypted.fill(0)
        }
    }

    fun summary(): String = synchronized(lock) {
        val values = read()
        buildString {
            append("Cumulative MMS stages since 0.115; not one attempt or delivery evidence.\n")
            append(MmsTransportEvent.entries.joinToString("\n") { "${it.name}: ${values[it.ordinal]}" })
        }
    }

    private fun read(): IntArray {
        // With neither the file nor its backup present, return zeros rather than let openRead
        // fail.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            return IntArray(MmsTransportEvent.entries.size)
        }
        val encrypted = file.openRead().use { input ->
            val buffer = ByteArray(4097)
            var offset = 0
            while (offset < buffer.size) {
                val read = input.read(buffer, offset, buffer.size - offset)
                if (read < 0) break
                check(read > 0)
                offset += read
            }
            // One byte of headroom detects an oversized file: a 5000-byte file fills all 4097
            // bytes and fails here.
            check(offset <= 4096)
            buffer.copyOf(offset)
        }
        val parts = try {
            cipher.decrypt(encrypted).split(',')
        } finally {
            encrypted.fill(0)
        }
        // Expects the tag "1" and exactly one count per event.
        check(parts.size == MmsTransportEvent.entries.size + 1 && parts[0] == "1")
        return parts.drop(1).map {
            val value = it.toInt()
            check(value in 0..LIMIT)
            value
        }.toIntArray()
    }

    companion object {
        private const val LIMIT = 100_000
        private val lock = Any()
    }
}
