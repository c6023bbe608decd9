package com.renvotro.midnightmessenger.signalpilot

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/**
 * Shared strict reader for the small binary wire formats: ASCII magic, one version byte, then
 * length-prefixed fields. All reads are bounds-checked and translate underflow into
 * [MalformedWireException], so a hostile or truncated payload can only be rejected.
 * Big-endian throughout.
 */
class WireReader(input: ByteArray, magic: String, expectedVersion: Int, maxTotal: Int) {
    private val buffer: ByteBuffer

    init {
        // The size cap is checked before any parsing, so an oversized input is rejected without
        // reading it.
        if (input.size > maxTotal) throw MalformedWireException("encoding too large")
        buffer = ByteBuffer.wrap(input)
        val expected = magic.toByteArray(Charsets.US_ASCII)
        val actual = ByteArray(expected.size)
        // Input shorter than the magic underflows here and is reported as truncated rather than
        // wrong format.
        guard { buffer.get(actual) }
        if (!actual.contentEquals(expected)) throw MalformedWireException("wrong format")
        // The byte is masked to read it unsigned, so 0xFF compares as 255, not -1.
        if (guard { buffer.get() }.toInt() and 0xFF != expectedVersion) {
            throw MalformedWireException("unsupported version")
        }
    }

    fun int(): Int = guard { buffer.int }

    fun long(): Long = guard { buffer.long }

    /**
     * Only 0 or 1 is accepted, so each flag has exactly one encoding.
     */
    fun bool(): Boolean = when (guard { buffer.get() }.toInt()) {
        0 -> false
        1 -> true
        else -> throw MalformedWireException("invalid flag")
    }

    fun bytes(maxLength: Int): ByteArray {
        val length = int()
        // Checking remaining before allocating stops a large prefix from forcing a big array for a
        // short payload; it also keeps the unguarded get below from underflowing.
        if (length < 0 || length > maxLength || length > buffer.remaining()) {
            throw MalformedWireException("invalid field length")
        }
        val out = ByteArray(length)
        buffer.get(out)
        return out
    }

    /**
     * maxLength limits bytes, not characters.
     */
    fun string(maxLength: Int): String = String(bytes(maxLength), Charsets.UTF_8)

    /** A list count, capped so a hostile prefix cannot drive an unbounded loop. */
    fun count(max: Int): Int = int().also { if (it < 0 || it > max) throw MalformedWireException("invalid count") }

    /**
     * Call this after the last field; leftover bytes reject the whole payload.
     */
    fun finish() {
        if (buffer.hasRemaining()) throw MalformedWireException("trailing data")
    }

    private inline fun <T> guard(read: () -> T): T =
        try { read() } catch (_: BufferUnderflowException) { throw MalformedWireException("truncated") }
}
