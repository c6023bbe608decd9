/*
 * Turns a SavedLibrary into a Base64 string holding a versioned binary record, and reads that
 * string back. encode validates first, then writes version 2, the entry count, and each entry's
 * conversation id, message id, save time, collection name and note. decode reads the same fields
 * in the same order, so the two methods must change together. decode checks the leading version
 * and runs validate on its result, so both directions keep the same limits. Malformed input ends
 * in an exception, not a partial library.
 */
package com.renvotro.midnightmessenger.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

object SavedLibraryCodec {
    const val MAX_NOTE = 500
    const val MAX_ENCODED = 1_200_000

    fun encode(value: SavedLibrary): String {
        validate(value)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            // Format version 2: entries with their collection and note
            out.writeInt(2)
            out.writeInt(value.entries.size)
            // Sorting by conversation and then message id makes equal libraries encode to
            // identical strings, whatever the map order.
            value.entries.entries.sortedWith(compareBy({ it.key.conversationId }, { it.key.messageId }))
                .forEach { (ref, savedAt) ->
                    val details = value.details[ref] ?: SavedDetails()
                    out.writeUTF(ref.conversationId)
                    out.writeUTF(ref.messageId)
                    out.writeLong(savedAt)
                    out.writeUTF(details.collection.name)
                    out.writeUTF(details.note)
                }
        }
        val raw = bytes.toByteArray()
        return try {
            Base64.getEncoder().encodeToString(raw).also {
                require(it.length <= MAX_ENCODED)
            }
        } finally {
            // Wipe the plain bytes once encoded
            raw.fill(0)
        }
    }

    fun decode(encoded: String): SavedLibrary {
        require(encoded.length <= MAX_ENCODED)
        val raw = Base64.getDecoder().decode(encoded)
        return try {
            DataInputStream(ByteArrayInputStream(raw)).use { input ->
                when (input.readInt()) {
                    // Version 1 only held saved timestamps; hand it to the older codec
                    1 -> return SavedLibrary(SavedMessagesCodec.decode(encoded))
                    2 -> Unit
                    else -> throw IllegalArgumentException("Failed requirement.")
                }
                val count = input.readInt()
                // The count is capped before looping, matching the limit in validate.
                require(count in 0..500)
                val entries = linkedMapOf<SavedMessageRef, Long>()
                val details = linkedMapOf<SavedMessageRef, SavedDetails>()
                repeat(count) {
                    val ref = SavedMessageRef(input.readUTF(), input.readUTF())
                    val savedAt = input.readLong()
                    // A negative time or a repeated ref fails.
                    require(savedAt >= 0 && ref !in entries)
                    entries[ref] = savedAt
                    val item = SavedDetails(SavedCollection.valueOf(input.readUTF()), input.readUTF())
                    // Default details are dropped, so the map keeps only customized entries.
                    if (item != SavedDetails()) details[ref] = item
                }
                // Any bytes after the last entry make the input invalid.
                require(input.read() == -1)
                SavedLibrary(entries, details).also(::validate)
            }
        } finally {
            raw.fill(0)
        }
    }

    fun validate(value: SavedLibrary) {
        require(value.entries.size <= 500)
        require(value.entries.values.all { it >= 0 })
        require(value.details.keys.all(value.entries::containsKey))
        // Notes may contain line breaks but no other control characters
        require(value.details.values.all { it.note.length <= MAX_NOTE && it.note.none { ch -> ch.isISOControl() && ch != '\n' } })
    }
}
