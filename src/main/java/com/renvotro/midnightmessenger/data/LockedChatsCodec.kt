/*
 * Converts locked-chat settings to a Base64 string and back. The binary layout is a version int, a
 * hide flag, an id count, and then each id. decode checks every field and rejects trailing bytes,
 * so malformed input throws instead of producing settings.
 */
package com.renvotro.midnightmessenger.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

object LockedChatsCodec {
    fun encode(settings: LockedChatsSettings): String {
        require(settings.ids.size <= MAX_IDS)
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { out ->
            // Format version.
            out.writeInt(1)
            out.writeBoolean(settings.hideRow)
            out.writeInt(settings.ids.size)
            // Sorting makes the output depend only on the set's contents.
            settings.ids.sorted().forEach { id ->
                require(validId(id))
                out.writeUTF(id)
            }
        }
        // The length cap is also enforced here, so anything encode produces passes decode's length
        // check.
        return Base64.getEncoder().encodeToString(buffer.toByteArray()).also {
            require(it.length <= MAX_ENCODED)
        }
    }

    fun decode(encoded: String): LockedChatsSettings {
        require(encoded.length <= MAX_ENCODED)
        val decoded = Base64.getDecoder().decode(encoded)
        try {
            DataInputStream(ByteArrayInputStream(decoded)).use { input ->
                require(input.readInt() == 1)
                // writeBoolean writes only 0 or 1, so any other byte is rejected.
                val hide = input.readUnsignedByte().also { require(it in 0..1) } == 1
                // The count is checked before the loop, so a corrupted value cannot start a huge
                // loop.
                val count = input.readInt().also { require(it in 0..MAX_IDS) }
                val ids = linkedSetOf<String>()
                repeat(count) {
                    val id = input.readUTF()
                    // add returns false for a repeated id, so duplicates are rejected.
                    require(validId(id) && ids.add(id))
                }
                // Any bytes left after the last id make the input invalid.
                require(input.read() == -1)
                return LockedChatsSettings(ids, hide)
            }
        } finally {
            // Wipe the decoded bytes whether or not parsing succeeded.
            decoded.fill(0)
        }
    }

    fun validId(id: String) = id.isNotBlank() && id.length <= 256

    const val MAX_IDS = 2_000
    const val MAX_ENCODED = 2_000_000
}
