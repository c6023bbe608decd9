/*
 * Reads and writes the whole settings object at once, and both calls may throw IOException.
 */
package com.renvotro.midnightmessenger.data

import java.io.IOException

interface LockedChatsStorage {
    @Throws(IOException::class)
    fun read(): LockedChatsSettings

    @Throws(IOException::class)
    fun write(settings: LockedChatsSettings)
}
