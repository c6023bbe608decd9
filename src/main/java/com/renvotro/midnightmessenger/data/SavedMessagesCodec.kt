/*
 * Converts the saved map to Base64 of a binary layout and back. The layout is version 1, then a
 * count, then each entry's two ids and savedAt. Decoding rebuilds each SavedMessageRef, so its
 * format checks apply. Both directions zero their raw byte buffer when done.
 */
package com.renvotro.midnightmessenger.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

object SavedMessagesCodec {
    const val MAX_ENCODED = 150_000
    const val MAX_SAVED = 500

    fun encode(entries: Map<SavedMessageRef, Long>): String {
        require(entries.size <= MAX_SAVED)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeInt(1)
            output.writeInt(entries.size)
            // Sorting by conversation and then message id makes equal maps encode to identical
            // strings whatever their iteration order.
            entries.entries
                .sortedWith(compareBy({ it.key.conversationId }, { it.key.messageId }))
                .forEach { (ref, savedAt) ->
                    require(savedAt >= 0L)
                    output.writeUTF(ref.conversationId)
                    output.writeUTF(ref.messageId)
                    output.writeLong(savedAt)
                }
        }

        val rawBytes = bytes.toByteArray()
        return try {
            Base64.getEncoder().encodeToString(rawBytes).also {
                // Length is checked after encoding, so an oversized result throws while finally
                // still zeroes the bytes.
                require(it.length <= MAX_ENCODED)
            }
        } finally {
            rawBytes.fill(0)
        }
    }

    fun decode(encoded: String): Map<SavedMessageRef, Long> {
        // Checked before decoding, so oversized input is refused before any bytes are allocated.
        require(encoded.length <= MAX_ENCODED)
        val rawBytes = Base64.getDecoder().decode(encoded)
        try {
            DataInputStream(ByteArrayInputStream(rawBytes)).use { input ->
                require(input.readInt() == 1)
                val count = input.readInt()
                // A negative count or one above 500 fails here, before the loop runs.
                require(count in 0..MAX_SAVED)
                val entries = LinkedHashMap<SavedMessageRef, Long>()
                repeat(count) {
                    val ref = SavedMessageRef(
                        conversationId = input.readUTF(),
                        messageId = input.readUTF(),
                    )
                    val savedAt = input.readLong()
                    // putIfAbsent returns the earlier value for a repeated ref, so a duplicate
                    // entry fails this check.
                    require(savedAt >= 0L && entries.putIfAbsent(ref, savedAt) == null)
                }
                // Any bytes left after the last entry make the whole input invalid.
                require(input.read() == -1)
                return entries
            }
        } finally {
            rawBytes.fill(0)
        }
    }
}
