/*
 * Declares reading draft text by id, which may return null, and writing it, which may throw I/O or
 * algorithm exceptions.
 */
package com.renvotro.midnightmessenger.data

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface TextDraftStorage {
    fun read(id: String): String?
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun write(id: String, text: String)
}
