package com.renvotro.midnightmessenger.carrier

import java.io.IOException
import java.io.OutputStream

object MmsPipeWriter {
    /**
     * The caller's array is zeroed afterwards, so it cannot be reused.
     */
    fun write(output: OutputStream, bytes: ByteArray) {
        try {
            output.use { it.write(bytes) }
        } catch (e: IOException) {
            // I/O failures are ignored; the buffer is still wiped below
        } finally {
            bytes.fill(0)
        }
    }
}
