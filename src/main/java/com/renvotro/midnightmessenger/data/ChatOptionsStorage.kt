package com.renvotro.midnightmessenger.data

import java.io.IOException

/**
 * Where the chat-options table lives between process runs.
 */
interface ChatOptionsStorage {

    /** Loads the table. */
    @Throws(IOException::class)
    fun read(): Map<String, ChatOptions>

    /** Writes the whole table as one replacement. */
    @Throws(IOException::class)
    fun write(entries: Map<String, ChatOptions>)
}
