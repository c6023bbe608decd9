package com.renvotro.midnightmessenger.translate

import java.io.InputStream

/**
 * What a fetch returned, independent of the connection type that produced it.
 */
class FetchResponse(
    val code: Int,
    val body: InputStream,
    /** Bytes the server promised for this response (the remainder, on a range), or -1 if it said nothing. */
    val length: Long,
    private val onClose: () -> Unit = {},
) : AutoCloseable {
    // A failure closing the body is ignored, so onClose always runs.
    override fun close() {
        runCatching { body.close() }
        onClose()
    }
}
