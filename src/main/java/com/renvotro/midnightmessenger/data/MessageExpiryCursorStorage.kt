package com.renvotro.midnightmessenger.data

/**
 * Shown callers always read and write the complete map, never single entries.
 */
interface MessageExpiryCursorStorage {
    fun read(): Map<String, MessageExpiryPosition>
    fun write(entries: Map<String, MessageExpiryPosition>)
}
