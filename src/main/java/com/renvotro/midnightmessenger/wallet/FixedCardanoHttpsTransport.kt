/*
 * Makes one HTTPS read request per call to a fixed origin and returns the body as text read
 * through CardanoReadBytes. request first checks the path and body against a short allow-list. It
 * then puts its connection in active, so only one request runs at a time and close() can
 * disconnect it from another thread. Before each step and while reading, a check on the closed
 * flag and the caller's allowed() can cancel the call, and reading also stops after 15 seconds in
 * total. Only a 200 JSON response is read, and redirects are never followed.
 */
package com.renvotro.midnightmessenger.wallet

import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/** One fixed HTTPS read origin; peer values and redirects never produce another URL. */
internal class FixedCardanoHttpsTransport(
    private val origin: String,
    private val connect: (URL) -> HttpsURLConnection,
) : CardanoReadTransport {
    private val closed = AtomicBoolean(false)
    private val active = AtomicReference<HttpsURLConnection?>(null)

    override fun request(
        path: String,
        body: ByteArray?,
        allowed: () -> Boolean,
    ): String {
        // For example, epoch_params?_epoch_no=250 passes, while 0250 or an eight-digit number
        // fails; POST paths need a body of at most 16384 bytes.
        require(
            (path == "tip" && body == null) ||
                (path in setOf("address_info", "address_txs?limit=1") && body != null && body.size <= 16 * 1024) ||
                (body == null && "epoch_params\\?_epoch_no=(0|[1-9][0-9]{0,6})".toRegex().matches(path)),
        )
        fun alive() {
            if (closed.get() || !allowed()) error("Network check cancelled")
        }
        alive()
        val connection = connect(URL(origin + path))
        // A second concurrent call fails here and disconnects only its own connection, leaving the
        // active one alone.
        if (!active.compareAndSet(null, connection)) {
            connection.disconnect()
            error("Check already active")
        }
        val start = System.nanoTime()
        try {
            alive()
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(body.size)
                alive()
                connection.outputStream.use {
                    alive()
                    it.write(body)
                }
            }
            alive()
            val accepted = if (connection.responseCode == 200)
                connection.contentType?.substringBefore(';')?.trim() else null
            if (accepted == null || !accepted.equals("application/json", ignoreCase = true)) {
                error("Network check unavailable")
            }
            // A length of -1 means unknown; a declared length over 1 MiB is rejected before any
            // reading starts.
            require(connection.contentLengthLong in -1L..1_048_576L)
            return connection.inputStream.use { input ->
                CardanoReadBytes.read(input) {
                    alive()
                    val elapsed = System.nanoTime() - start
                    if (elapsed < 0 || elapsed > 15_000_000_000L) error("Network check timed out")
                }
            }.also { alive() }
        } finally {
            // Clears active only if it still holds this connection, because close may already have
            // taken it.
            active.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    override fun close() {
        closed.set(true)
        active.getAndSet(null)?.disconnect()
    }
}
