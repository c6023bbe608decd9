/*
 * Implementations supply read and write of save times; the library defaults wrap these and reject
 * any details.
 */
package com.renvotro.midnightmessenger.data

interface SavedMessagesStorage {
    fun read(): Map<SavedMessageRef, Long>
    fun write(entries: Map<SavedMessageRef, Long>)

    fun readLibrary(): SavedLibrary = SavedLibrary(read())

    fun writeLibrary(value: SavedLibrary) {
        require(value.details.isEmpty())
        write(value.entries)
    }
}
