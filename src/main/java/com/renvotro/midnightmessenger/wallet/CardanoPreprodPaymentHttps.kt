/*
 * Sends at most one POST per instance to the Koios preprod API, either a CBOR transaction to
 * submittx or a JSON status query to tx_status. request claims that single use and registers the
 * connection in active so close can disconnect it from another thread. Around each network step it
 * re-checks the closed flag and the caller's allowed callback. A response must have the expected
 * status code and a JSON media type, be at most 4096 bytes of valid UTF-8, and arrive within 15
 * seconds by nanoTime. Every request, successful or not, leaves the instance closed.
 */
package com.renvotro.midnightmessenger.wallet

import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

internal class CardanoPreprodPaymentHttps(
    private val nanoTime: () -> Long = System::nanoTime,
    private val connect: (URL) -> HttpsURLConnection = KoiosEndpoint::open,
) : CardanoPreprodPaymentTransport {
    private val closed = AtomicBoolean()
    private val used = AtomicBoolean()
    private val active = AtomicReference<HttpsURLConnection?>()

    override fun close() {
        closed.set(true)
        active.getAndSet(null)?.disconnect()
    }

    override fun submit(bytes: ByteArray, allowed: () -> Boolean): String {
        require(bytes.size in 1..16_384)
        val response = request("submittx", bytes, "application/cbor", 202, allowed).trim()
        // The reply must be exactly one quoted 64-character lowercase hex string; the quotes are
        // stripped before returning.
        require(response.matches(Regex("\"[a-f0-9]{64}\"")))
        return response.removeSurrounding("\"")
    }

    override fun status(hash: String, allowed: () -> Boolean): String {
        // Validating the hash before interpolation keeps the JSON body to this fixed shape.
        require(hash.matches(Regex("[a-f0-9]{64}")))
        val bytes = """{"_tx_hashes":["$hash"]}""".toByteArray(Charsets.UTF_8)
        return try {
            request("tx_status", bytes, "application/json", 200, allowed)
        } finally {
            bytes.fill(0)
        }
    }

    private fun permitted(allowed: () -> Boolean) {
        // closed is read both before and after allowed(), so a close made while the callback runs
        // is still caught.
        check(!closed.get() && allowed() && !closed.get())
    }

    private fun request(path: String, body: ByteArray, contentType: String, code: Int, allowed: () -> Boolean): String {
        // Flips only once, so a second call fails even if the first one threw.
        check(used.compareAndSet(false, true))
        permitted(allowed)
        val connection = connect(URL(KoiosEndpoint.origin("https://preprod.koios.rest/api/v1/") + path))
        // If another connection already holds the slot, this one is dropped unused.
        if (!active.compareAndSet(null, connection)) {
            connection.disconnect()
            error("Payment request active")
        }
        // One byte beyond the 4096-byte limit so oversized responses are detected.
        val responseBytes = ByteArray(4097)
        val started = nanoTime()
        return try {
            permitted(allowed)
            connection.apply {
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 8_000
                readTimeout = 8_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
                setFixedLengthStreamingMode(body.size)
            }
            connection.outputStream.use {
                permitted(allowed)
                it.write(body)
            }
            permitted(allowed)
            check(connection.responseCode == code)
            val media = connection.contentType
            check(media != null && media.substringBefore(';').trim().equals("application/json", true))
            val declared = connection.contentLengthLong
            // -1 means the length is undeclared; any declared value must be 0 to 4096.
            require(declared == -1L || declared in 0..4096)
            var read = 0
            connection.inputStream.use { input ->
                while (read < responseBytes.size) {
                    permitted(allowed)
                    // 15_000_000_000 nanoseconds is 15 seconds; a negative difference also fails.
                    check(nanoTime() - started in 0..15_000_000_000)
                    val count = input.read(responseBytes, read, responseBytes.size - read)
                    if (count < 0) break
                    // A zero-byte read is treated as an error rather than retried.
                    check(count > 0)
                    read += count
                }
            }
            permitted(allowed)
            check(nanoTime() - started in 0..15_000_000_000)
            require(read <= 4096)
            // REPORT makes malformed bytes throw instead of being replaced.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(responseBytes, 0, read))
                .toString()
        } finally {
            responseBytes.fill(0)
            active.compareAndSet(connection, null)
            connection.disconnect()
            // Closing here makes any later permitted call fail.
            closed.set(true)
        }
    }
}
