/*
 * Encodes the binary formats that WireReader parses: the constructor writes the ASCII magic and
 * one version byte, then each field call appends big-endian data and returns the writer for
 * chaining, and toByteArray returns everything written so far.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** Builder mirror of [WireReader]: ASCII magic + version byte, then big-endian fields. */
class WireWriter(magic: String, version: Int) {
    private val bytes = ByteArrayOutputStream()
    private val out = DataOutputStream(bytes)

    init {
        out.write(magic.toByteArray(Charsets.US_ASCII))
        // Only the low eight bits of version are written.
        out.writeByte(version)
    }

    fun int(value: Int) = apply { out.writeInt(value) }

    fun long(value: Long) = apply { out.writeLong(value) }

    fun bool(value: Boolean) = apply { out.writeByte(if (value) 1 else 0) }

    fun bytes(value: ByteArray) = apply {
        out.writeInt(value.size)
        out.write(value)
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters, so "é" gets a prefix of 2.
     */
    fun string(value: String) = bytes(value.toByteArray(Charsets.UTF_8))

    fun toByteArray(): ByteArray {
        out.flush()
        return bytes.toByteArray()
    }
}
