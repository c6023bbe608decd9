/*
 * Serializes history content into a versioned binary record with DataOutputStream, wraps it as
 * Base64 text, and parses that text back. Both directions apply the same length, part-count and
 * unique-id checks, and decode also rejects unknown versions, bad flag bytes and trailing data.
 * Failures surface as IllegalArgumentException from require or the Base64 decoder, or as an
 * IOException when the record is truncated.
 */
package com.renvotro.midnightmessenger.carrier

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

object MmsHistoryContentCodec {
    private const val VERSION = 1
    private const val MAX_TEXT = 16_000
    private const val MAX_SUBJECT = 512
    private const val MAX_SENDER = 320
    private const val MAX_PARTS = 16
    private const val MAX_ENCODED = 100_000

    fun encode(content: MmsHistoryContent): String {
        validate(content)
        val bytes = ByteArrayOutputStream()
        // The field order must match decode exactly: version, text, subject, sender, limited flag,
        // part count, then id, mime and name for each part.
        DataOutputStream(bytes).use { output ->
            output.writeInt(VERSION)
            // writeUTF allows at most 65,535 encoded bytes. Validated text of up to 16,000 chars
            // at 3 bytes each is 48,000 bytes, so it fits.
            output.writeUTF(content.text)
            output.writeUTF(content.subject)
            output.writeUTF(content.sender)
            output.writeBoolean(content.limited)
            output.writeInt(content.parts.size)
            content.parts.forEach { part ->
                output.writeLong(part.id)
                output.writeUTF(part.mime)
                output.writeUTF(part.name)
            }
        }
        // The limit is checked after encoding, and 100,000 Base64 characters is about 75,000 raw
        // bytes.
        return Base64.getEncoder().encodeToString(bytes.toByteArray()).also {
            require(it.length <= MAX_ENCODED)
        }
    }

    fun decode(encoded: String): MmsHistoryContent {
        // Bounding the length first rejects oversized input before its bytes are allocated.
        require(encoded.length <= MAX_ENCODED)
        val bytes = Base64.getDecoder().decode(encoded)
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                require(input.readInt() == VERSION)
                val text = input.readUTF()
                val subject = input.readUTF()
                val sender = input.readUTF()
                // writeBoolean writes a single 0 or 1 byte. Reading that byte unsigned lets any
                // other value be rejected instead of being taken as true.
                val limitedValue = input.readUnsignedByte()
                require(limitedValue in 0..1)
                val partCount = input.readInt()
                // Bounding the count before List(partCount) keeps a corrupt count from driving a
                // long read loop.
                require(partCount in 0..MAX_PARTS)
                val parts = List(partCount) {
                    MmsHistoryPart(
                        id = input.readLong(),
                        mime = input.readUTF(),
                        name = input.readUTF(),
                    )
                }
                val content = MmsHistoryContent(
                    text = text,
                    subject = subject,
                    sender = sender,
                    parts = parts,
                    limited = limitedValue == 1,
                )
                // Any byte left after the last part marks the record as malformed.
                require(input.read() == -1)
                validate(content)
                content
            }
        } finally {
            // This runs on both success and failure and zeroes the decoded bytes, though the
            // Strings built from them stay as they are.
            bytes.fill(0)
        }
    }

    private fun validate(content: MmsHistoryContent) {
        require(content.text.length <= MAX_TEXT)
        require(content.subject.length <= MAX_SUBJECT)
        require(content.sender.length <= MAX_SENDER)
        // Part ids must be unique, so ids 1, 2, 1 give a distinct count of 2 against a size of 3
        // and fail.
        require(content.parts.size <= MAX_PARTS && content.parts.distinctBy { it.id }.size == content.parts.size)
    }
}
