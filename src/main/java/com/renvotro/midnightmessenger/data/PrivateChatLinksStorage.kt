/*
 * Reads and writes the whole link map; either call may throw IOException.
 */
package com.renvotro.midnightmessenger.data

import java.io.IOException

interface PrivateChatLinksStorage {
    @Throws(IOException::class)
    fun read(): Map<String, PrivateChatLink>
    @Throws(IOException::class)
    fun write(entries: Map<String, PrivateChatLink>)
}
