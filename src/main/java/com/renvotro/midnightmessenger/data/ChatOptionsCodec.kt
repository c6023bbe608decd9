/*
 * Turns a map of conversation IDs to ChatOptions into a versioned binary record stream wrapped in
 * Base64, and reads it back. encode always writes layout version 3 with entries sorted by ID, so
 * equal maps give identical strings. decode accepts versions 1 to 3 and fills fields that older
 * layouts lack with defaults. Both directions cap the entry count, the ID length and the encoded
 * size.
 */
package com.renvotro.midnightmessenger.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.LinkedHashMap

object ChatOptionsCodec {
    /**
     * This limit on the Base64 string length is checked after encoding and before any decoding.
     */
    const val MAX_ENCODED = 12_000_000

    fun encode(entries: Map<String, ChatOptions>): String {
        // This cap matches the count range that decode accepts, 0 to 10,000.
        require(entries.size <= 10_000)
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeInt(3)
            stream.writeInt(entries.size)
            entries.toSortedMap().forEach { (conversationId, options) ->
                require(conversationId.isNotBlank() && conversationId.length <= 256)
                stream.writeUTF(conversationId)
                stream.writeBoolean(options.pinned)
                stream.writeLong(options.mutedUntil)
                stream.writeUTF(options.privateRetentionCode)
                stream.writeLong(options.localRetentionMillis)
                stream.writeLong(options.localRetentionSince)
            }
        }
        return Base64.getEncoder().encodeToString(output.toByteArray()).also { encoded ->
            require(encoded.length <= MAX_ENCODED)
        }
    }

    fun decode(encoded: String): Map<String, ChatOptions> {
        require(encoded.length <= MAX_ENCODED)
        // Malformed Base64 throws here, before the try, so there is no buffer yet to clear.
        val bytes = Base64.getDecoder().decode(encoded)
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
                val version = stream.readInt()
                require(version in 1..3)
                val count = stream.readInt()
                require(count in 0..10_000)
                val result = LinkedHashMap<String, ChatOptions>()
                repeat(count) {
                    val conversationId = stream.readUTF()
                    require(conversationId.isNotBlank() && conversationId.length <= 256)
                    // A repeated ID rejects the whole input instead of overwriting the earlier
                    // entry.
                    require(conversationId !in result)
                    // This reads the byte that writeBoolean produced; any value other than 0 or 1
                    // is rejected rather than read as true.
                    val pinned = when (stream.readUnsignedByte()) {
                        0 -> false
                        1 -> true
                        else -> throw IllegalArgumentException("Failed requirement.")
                    }
                    // Older versions lack the retention fields and fall back to defaults.
                    result[conversationId] = ChatOptions(
                        pinned = pinned,
                        mutedUntil = stream.readLong(),
                        privateRetentionCode = if (version >= 2) stream.readUTF() else "KEEP",
                        localRetentionMillis = if (version >= 3) stream.readLong() else 0L,
                        localRetentionSince = if (version >= 3) stream.readLong() else 0L,
                    )
                }
                // Bytes left after the last entry fail decoding, so a count lower than the data
                // actually holds is caught.
                require(stream.read() == -1)
                result
            }
        } finally {
            // The decoded buffer is cleared whether parsing succeeds or throws.
            bytes.fill(0)
        }
    }
}
