package com.renvotro.midnightmessenger.personalai

import java.io.InputStream

/** The body plus a way to release the connection that produced it. */
class ModelResponse(
    val code: Int,
    val body: InputStream,
    val length: Long,
    private val onClose: () -> Unit = {},
) : AutoCloseable {
    override fun close() {
        // A failing body close is ignored so onClose still runs and releases the connection.
        runCatching { body.close() }
        onClose()
    }
}
