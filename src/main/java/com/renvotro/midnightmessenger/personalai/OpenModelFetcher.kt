package com.renvotro.midnightmessenger.personalai

import java.io.IOException

/**
 * Opens the model stream, resuming from [offset].
 */
fun interface OpenModelFetcher {
    /**
     * offset is the byte count already on disk. Zero asks for the whole file.
     */
    @Throws(IOException::class)
    fun open(url: String, offset: Long): ModelResponse
}
