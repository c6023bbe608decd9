/*
 * Turns the map of per-conversation expiry positions into Base64 text holding a versioned binary
 * layout, and parses that text back. encode writes a version int, an entry count and then each
 * entry as an id followed by six fields. decode reads the same layout and rejects a wrong version,
 * a count outside 0..MAX_ENTRIES, an invalid or repeated id and any trailing bytes. In both
 * directions the intermediate byte array is zeroed once the work finishes.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.HistoryTransport
import com.renvotro.midnightmessenger.carrier.SmsHistoryCursor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

object MessageExpiryCursorCodec {
    const val MAX_ENTRIES: Int = 10_000
    const val MAX_ENCODED: Int = 2_000_000

    private const val VERSION = 1

    /**
     * The part after the prefix must parse as a Long above zero, and the whole id may be at most
     * 32 characters; carrier:42 passes, while carrier:0 and carrier:abc fail.
     */
    fun validId(id: String): Boolean {
        if (!id.startsWith("carrier:")) return false
        val carrierId = id.removePrefix("carrier:").toLongOrNull()
        return carrierId != null && carrierId > 0 && id.length <= 32
    }

    fun encode(entries: Map<String, MessageExpiryPosition>): String {
        require(entries.size <= MAX_ENTRIES)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeInt(VERSION)
            output.writeInt(entries.size)
            // Sorting by key makes the output depend only on the map's contents, so equal maps
            // always encode to the same text.
            entries.toSortedMap().forEach { (id, position) ->
                require(validId(id))
                output.writeUTF(id)
                output.writeLong(position.duration)
                output.writeLong(position.since)
                output.writeLong(position.through)
                output.writeLong(position.before.date)
                output.writeLong(position.before.providerId)
                output.writeUTF(position.before.transport.name)
            }
        }
        val raw = bytes.toByteArray()
        // The finally block zeroes raw even when the size check below throws.
        return try {
            // The length is checked after encoding, so text longer than MAX_ENCODED fails here
            // with IllegalArgumentException and is never returned.
            Base64.getEncoder().encodeToString(raw).also { require(it.length <= MAX_ENCODED) }
        } finally {
            raw.fill(0)
        }
    }

    fun decode(encoded: String): Map<String, MessageExpiryPosition> {
        require(encoded.length <= MAX_ENCODED)
        val raw = Base64.getDecoder().decode(encoded)
        return try {
            DataInputStream(ByteArrayInputStream(raw)).use { input ->
                require(input.readInt() == VERSION)
                val count = input.readInt()
                require(count in 0..MAX_ENTRIES)
                val result = linkedMapOf<String, MessageExpiryPosition>()
                repeat(count) {
                    val id = input.readUTF()
                    require(validId(id) && id !in result)
                    val duration = input.readLong()
                    val since = input.readLong()
                    val through = input.readLong()
                    val beforeDate = input.readLong()
                    val beforeProvider = input.readLong()
                    // valueOf throws IllegalArgumentException for a transport name it does not
                    // know.
                    val transport = HistoryTransport.valueOf(input.readUTF())
                    result[id] = MessageExpiryPosition(
                        duration = duration,
                        since = since,
                        through = through,
                        before = SmsHistoryCursor(
                            date = beforeDate,
                            providerId = beforeProvider,
                            transport = transport,
                        ),
                    )
                }
                // A leftover byte means the input holds more than the declared entries, so it is
                // rejected.
                require(input.read() == -1)
                result
            }
        } finally {
            raw.fill(0)
        }
    }
}
