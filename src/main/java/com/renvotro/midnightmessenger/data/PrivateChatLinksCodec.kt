/*
 * Converts a map of conversation IDs to chat links into a versioned, size-capped Base64 string,
 * and back again. The layout is the version int 1, then an entry count, then for each entry the
 * conversation ID, username and account ID as writeUTF strings. decode rejects any other version,
 * a bad or duplicate ID, or trailing bytes.
 */
package com.renvotro.midnightmessenger.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

object PrivateChatLinksCodec {
    const val MAX_ENTRIES: Int = 500
    const val MAX_ENCODED: Int = 200_000

    /**
     * Accepts "carrier:" followed by 1 to 19 digits with no leading zero, so carrier:42 passes and
     * carrier:0 fails.
     */
    fun validConversation(id: String): Boolean =
        Regex("""carrier:[1-9][0-9]{0,18}""").matches(id)

    fun encode(entries: Map<String, PrivateChatLink>): String {
        require(entries.size <= MAX_ENTRIES)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(1)
            out.writeInt(entries.size)
            // Sorting by key makes equal maps encode to identical strings.
            entries.toSortedMap().forEach { (id, link) ->
                require(validConversation(id))
                out.writeUTF(id)
                out.writeUTF(link.username)
                out.writeUTF(link.accountId)
            }
        }
        val raw = bytes.toByteArray()
        val encoded = Base64.getEncoder().encodeToString(raw)
        require(encoded.length <= MAX_ENCODED)
        return encoded
    }

    fun decode(encoded: String): Map<String, PrivateChatLink> {
        require(encoded.length <= MAX_ENCODED)
        val raw = Base64.getDecoder().decode(encoded)
        try {
            DataInputStream(ByteArrayInputStream(raw)).use { input ->
                require(input.readInt() == 1)
            val count = input.readInt()
            require(count in 0..MAX_ENTRIES)
            val entries = linkedMapOf<String, PrivateChatLink>()
            repeat(count) {
                val id = input.readUTF()
                require(validConversation(id))
                require(id !in entries)
                // Arguments are read left to right, so the username comes before the account ID,
                // as in encode; PrivateChatLink's init then validates both.
                entries[id] = PrivateChatLink(input.readUTF(), input.readUTF())
            }
                require(input.read() == -1)
                return entries
            }
        } finally {
            // Zeroes the decoded buffer even when a check throws partway through.
            raw.fill(0)
        }
    }
}
